/*
 * Lets the user send the current video to a TV through either a Google Cast session or a DLNA
 * renderer, and hands playback back to the phone when casting stops or fails. show() checks for a
 * video and the local-network permission, sets up the Cast framework when Play services is
 * present, then opens the controls, adopts a connected session, or opens a picker that merges DLNA
 * scan results with matching media routes. The fields remote, device, client, paused, loading and
 * remotePosition describe the one active connection: a non-null device means DLNA, otherwise a
 * registered client means Cast. Asynchronous results are posted to the main thread through ui()
 * and dropped when generation or scanTicket has moved on, so replies from a replaced load, a
 * closed picker or a closed controller are ignored. The host must forward start, stop, close and
 * permission results.
 */
package com.cydaria.pro;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

final class CastController implements AutoCloseable {
    /**
     * Request code passed to requestPermissions; permissionResult uses it to claim only its own
     * results.
     */
    private static final int PERMISSION = 71;
    private static final String LOCAL_NETWORK =
            "android.permission.ACCESS_LOCAL_NETWORK";

    /**
     * state() receives the remote flag, receiver name, pause flag and a localized label on every
     * change; returned() receives the millisecond position where phone playback should resume.
     */
    interface Listener {
        void state(boolean remote, String receiver, boolean paused, String label);

        void returned(long position);

        void error(String message);
    }

    private final FragmentActivity activity;
    private final Supplier<CastVideo> source;
    private final Listener listener;
    private final DlnaClient dlna;
    /**
     * Main-looper handler: ui() posts and the DLNA poll run here, so the mutable fields are
     * updated on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Any route change rebuilds the picker rows; refreshDevices returns at once when no picker is
     * open, so these calls are harmless outside it.
     */
    private final MediaRouter.Callback routes = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshDevices();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshDevices();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshDevices();
        }
    };
    /**
     * Registered only on the client adopted in connectGoogle and removed in detachClient.
     */
    private final RemoteMediaClient.Callback media = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            googleStatus();
        }

        @Override
        public void onMediaError(MediaError error) {
            googleFailure();
        }
    };
    /**
     * A started session loads the current video; a resumed one is adopted only if it already plays
     * the same address.
     */
    private final SessionManagerListener<CastSession> sessions =
            new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarted(CastSession session, String id) {
            connectGoogle(session, true);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean first) {
            connectGoogle(session, false);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Only a Cast connection (no DLNA device) that is still remote returns to the phone,
            // at the last known remote position.
            if (device == null && remote) backToPhone(remotePosition);
            detachClient();
        }

        @Override
        public void onSessionStarting(CastSession s) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            // The connection stays remote; only the label changes until the session resumes or
            // ends.
            if (remote) notifyState(t("Connexion interrompue…",
                    "انقطع الاتصال…"));
        }

        @Override
        public void onSessionStartFailed(CastSession s, int error) {
            listener.error(t("Connexion au téléviseur impossible. Vérifie le Wi-Fi et réessaie.",
                    "تعذر الاتصال بالتلفاز. تحقق من شبكة Wi-Fi وأعد المحاولة."));
        }

        @Override
        public void onSessionEnding(CastSession s) {
        }

        @Override
        public void onSessionResuming(CastSession s, String id) {
        }

        @Override
        public void onSessionResumeFailed(CastSession s, int error) {
            if (device == null && remote) backToPhone(remotePosition);
            detachClient();
        }
    };
    /**
     * One shared Runnable, so removeCallbacks(poll) can cancel a pending poll.
     */
    private final Runnable poll = this::pollDlna;
    private CastContext cast;
    private MediaRouteSelector selector;
    private MediaRouter router;
    private AlertDialog picker;
    private ArrayAdapter<String> adapter;
    private RemoteMediaClient client;
    private boolean googleAvailable;

    private boolean started;
    private boolean remote;
    private boolean paused;
    private boolean loading;
    private String receiver = "";
    /**
     * Incremented by every load, failure, return to phone and close; async callbacks capture it
     * and bail out if it has changed.
     */
    private int generation;
    /**
     * Same idea for the picker: each new scan or dismissal bumps it, so results of an older scan
     * are ignored.
     */
    private int scanTicket;

    /**
     * Non-null while a DLNA renderer is the target; Cast paths check it and stand aside.
     */
    private DlnaProtocol.Device device;
    /**
     * Parallel to the adapter rows: row i maps to targets.get(i), either a RouteInfo or a DLNA
     * device.
     */
    private final List<Object> targets = new ArrayList<>();
    /**
     * Keyed by device id in discovery order; a repeated id replaces its entry without adding a
     * row.
     */
    private final Map<String, DlnaProtocol.Device> found = new LinkedHashMap<>();
    private TextView discoveryStatus;
    /**
     * Consecutive failed polls; reset on any successful poll or new load.
     */
    private int failedPolls;
    /**
     * Last known remote position in milliseconds, used when handing playback back.
     */
    private long remotePosition;
    private boolean closed;

    CastController(FragmentActivity activity, Supplier<CastVideo> source,
                   Listener listener) {
        this.activity = activity;
        this.source = source;
        this.listener = listener;
        dlna = new DlnaClient(activity);
    }

    /**
     * Chooses by the first configured locale: Arabic text for "ar", the French text passed through
     * UiText.english for "en", French otherwise; before API N the older locale field is read.
     */
    private String t(String french, String arabic) {
        Configuration c = activity.getResources().getConfiguration();
        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? c.getLocales().get(0) : c.locale;
        if (locale != null && "ar".equals(locale.getLanguage())) return arabic;
        if (locale != null && "en".equals(locale.getLanguage()))
            return UiText.english(french);
        return french;
    }

    boolean isRemote() {
        return remote;
    }

    private boolean permitted() {
        // Below API level 37 no runtime check is made; from there the local-network permission
        // must be granted.
        return Build.VERSION.SDK_INT < 37 || activity.checkSelfPermission(
                LOCAL_NETWORK) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Order matters: without a video nothing can be cast, and without permission the request is
     * made and show() runs again from permissionResult once granted.
     */
    void show() {
        if (closed) return;
        if (source.get() == null) {
            listener.error(t("Lance une vidéo avant de choisir un téléviseur.",
                    "شغّل فيديو قبل اختيار التلفاز."));
            return;
        }
        if (!permitted()) {
            activity.requestPermissions(new String[]{LOCAL_NETWORK}, PERMISSION);
            return;
        }
        initializeGoogle();
        if (remote) {
            controls();
            return;
        }
        // An already connected session is adopted and the current video loaded instead of opening
        // the picker.
        CastSession session = cast == null ? null
                : cast.getSessionManager().getCurrentCastSession();
        if (session != null && session.isConnected()) {
            connectGoogle(session, true);
            return;
        }
        showPicker();
    }

    /**
     * Returns true when the code was consumed; an empty results array, as from a cancelled
     * request, counts as denial.
     */
    boolean permissionResult(int code, int[] results) {
        if (code != PERMISSION) return false;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) show();
        else listener.error(t("Autorise l’accès aux appareils du réseau pour caster.",
                "اسمح بالوصول إلى أجهزة الشبكة للبث على التلفاز."));
        return true;
    }

    @SuppressWarnings("deprecation")
    private void initializeGoogle() {
        // Idempotent: a non-null cast means setup already happened. If Play services is
        // unavailable, cast and router stay null and the picker lists DLNA devices only.
        if (cast != null || !permitted()) return;
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                    activity) != ConnectionResult.SUCCESS) return;
            cast = CastContext.getSharedInstance(activity);
            selector = new MediaRouteSelector.Builder()
                    .addControlCategory(CastMediaControlIntent.categoryForCast(
                            CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID))
                    .build();
            router = MediaRouter.getInstance(activity);
            googleAvailable = true;
            cast.getSessionManager().addSessionManagerListener(sessions,
                    CastSession.class);
            // A session can already be connected at setup; it is adopted without reloading, and
            // only if it plays the current address.
            CastSession resumed = cast.getSessionManager().getCurrentCastSession();
            if (resumed != null && resumed.isConnected()) {
                connectGoogle(resumed, false);
            }
        } catch (RuntimeException e) {
            googleAvailable = false;
            cast = null;
            router = null;
        }
    }

    private void showPicker() {
        // Each call, including the "Rechercher" button, starts a fresh scan with a new ticket; the
        // ticket check in the dismiss listener keeps an older picker's dismissal from cancelling
        // this scan or clearing the new picker.
        dismissPicker();
        int ticket = ++scanTicket;
        found.clear();
        targets.clear();
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 12, 24, 12);
        discoveryStatus = new TextView(activity);
        discoveryStatus.setTextSize(17);
        discoveryStatus.setPadding(8, 12, 8, 20);
        box.addView(discoveryStatus);
        ListView list = new ListView(activity);
        adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        // Fixed list height of 260 dp in pixels; at density 3.0 this is 780 px.
        int height = Math.round(260 * activity.getResources()
                .getDisplayMetrics().density);
        box.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height));
        picker = new AlertDialog.Builder(activity)
                .setTitle(t("Caster sur un téléviseur", "البث على تلفاز"))
                .setView(box)
                .setNegativeButton(t("Annuler", "إلغاء"), null)
                .setNeutralButton(t("Rechercher", "بحث"), null)
                .create();
        picker.setOnDismissListener(d -> {
            if (scanTicket != ticket) return;
            // Bumping the ticket makes pending found and finished callbacks from this scan return
            // early, then discovery and active route scanning stop.
            scanTicket++;
            dlna.cancelScan();
            if (router != null) router.removeCallback(routes);
            picker = null;
        });
        // getButton only returns the button after the dialog is shown, so the neutral click is
        // attached here; it rebuilds the picker and restarts the scan.
        picker.setOnShowListener(d -> picker.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(v -> showPicker()));
        list.setOnItemClickListener((p, v, i, id) -> {
            // Guards against a click on a row whose target list has since been rebuilt shorter.
            if (i >= targets.size()) return;
            Object target = targets.get(i);
            dismissPicker();
            // Selecting a route lets the Cast framework start a session; onSessionStarted then
            // loads the media.
            if (target instanceof MediaRouter.RouteInfo) {
                ((MediaRouter.RouteInfo) target).select();
            } else {
                connectDlna((DlnaProtocol.Device) target);
            }
        });
        picker.show();
        discoveryStatus.setText(t(
                "Recherche… Allume le téléviseur et connecte-le au même Wi-Fi.",
                "جاري البحث… شغّل التلفاز ووصّله بنفس شبكة Wi-Fi."));
        if (router != null) {
            // The active-scan flag asks the router to search for receivers while the picker is
            // open.
            router.addCallback(selector, routes, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
        // Lists any routes the router already knows before the DLNA scan reports anything.
        refreshDevices();
        dlna.scan(new DlnaClient.Scan() {
            @Override
            public void found(DlnaProtocol.Device device) {
                ui(() -> {
                    // Ignored once the picker is closed or a newer scan has started.
                    if (picker == null || ticket != scanTicket) return;
                    CastController.this.found.put(device.id, device);
                    refreshDevices();
                });
            }

            @Override
            public void finished(boolean success) {
                ui(() -> {
                    if (picker == null || ticket != scanTicket) return;
                    // A failed scan points to Wi-Fi; a successful one with no rows says nothing
                    // compatible was found; otherwise the user is asked to choose.
                    discoveryStatus.setText(!success
                            ? t("Connecte ce téléphone au même Wi-Fi que le téléviseur.",
                            "وصّل هذا الهاتف بنفس شبكة Wi-Fi التي يستخدمها التلفاز.")
                            : targets.isEmpty()
                            ? t("Aucun téléviseur compatible trouvé. Active Cast ou le partage multimédia sur la TV, puis relance la recherche.",
                            "لم يُعثر على تلفاز متوافق. فعّل Cast أو مشاركة الوسائط على التلفاز ثم أعد البحث.")
                            : t("Choisis ton téléviseur.", "اختر تلفازك."));
                });
            }
        });
    }

    /**
     * Rebuilds rows from scratch, DLNA devices first and Cast routes after, so targets and adapter
     * always share indexes.
     */
    private void refreshDevices() {
        if (picker == null || adapter == null) return;
        targets.clear();
        List<String> labels = new ArrayList<>();
        CastVideo current = source.get();
        // For a transport stream, DLNA rows get a check mark and Cast rows a warning, matching the
        // message googleFailure shows for that case.
        boolean directUnsupported = current != null && current.transportStream();
        for (DlnaProtocol.Device dlnaDevice : found.values()) {
            targets.add(dlnaDevice);
            labels.add(dlnaDevice.name + " · DLNA" + (directUnsupported ? " ✓" : ""));
        }
        if (router != null) for (MediaRouter.RouteInfo route : router.getRoutes()) {
            // Skips disabled, default, Bluetooth and non-Cast routes, leaving only receivers that
            // match the selector.
            if (!route.isEnabled() || route.isDefault() || route.isBluetooth()
                    || !route.matchesSelector(selector)) continue;
            targets.add(route);
            labels.add(route.getName() + " · Google Cast"
                    + (directUnsupported ? t(" (directs non pris en charge)",
                    " (البث المباشر غير مدعوم)") : ""));
        }
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
        // The status text is replaced only once there is something to choose.
        if (!targets.isEmpty()) discoveryStatus.setText(
                t("Choisis ton téléviseur.", "اختر تلفازك."));
    }

    private void dismissPicker() {
        if (picker != null) picker.dismiss();
    }

    /**
     * Ignored while a DLNA device is active. With loadMedia false the session is adopted only if
     * it already plays the current address, so a session playing something else is left alone.
     */
    private void connectGoogle(CastSession session, boolean loadMedia) {
        if (closed || device != null) return;
        CastVideo video = source.get();
        if (video == null) return;
        RemoteMediaClient c = session.getRemoteMediaClient();
        if (c == null) return;
        if (!loadMedia && (c.getMediaInfo() == null || !video.address.equals(
                c.getMediaInfo().getContentId()))) return;
        // Detaching first keeps the media callback from staying on a previous client.
        detachClient();
        client = c;
        client.registerCallback(media);
        receiver = session.getCastDevice() == null ? "TV"
                : session.getCastDevice().getFriendlyName();
        remote = true;
        paused = false;
        // Starts from the phone position until the receiver reports its own.
        remotePosition = video.positionMs;
        notifyState(t("Connexion…", "جاري الاتصال…"));
        if (loadMedia) loadGoogle(video);
        else googleStatus();
    }

    private void loadGoogle(CastVideo video) {
        if (client == null) return;
        // The ticket lets only the latest load's result clear loading and report success or
        // failure.
        int ticket = ++generation;
        loading = true;
        notifyState(t("Chargement…", "جاري التحميل…"));
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        metadata.putString(MediaMetadata.KEY_TITLE, video.title);
        MediaInfo info = new MediaInfo.Builder(video.address)
                .setContentType(video.contentType)
                .setStreamType(video.live ? MediaInfo.STREAM_TYPE_LIVE
                        : MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(metadata)
                .build();
        MediaLoadRequestData.Builder request = new MediaLoadRequestData.Builder()
                .setMediaInfo(info)
                .setAutoplay(true);
        // Live streams start at the live edge; otherwise playback resumes at the phone position,
        // e.g. positionMs 90000 starts at 90 s.
        if (!video.live) request.setCurrentTime(video.positionMs);
        try {
            client.load(request.build())
                    .setResultCallback(result -> {
                        // A newer load or close leaves loading to whoever owns the current
                        // generation.
                        if (closed || ticket != generation) return;
                        loading = false;
                        if (!result.getStatus().isSuccess()) googleFailure();
                        else googleStatus();
                    });
        } catch (RuntimeException e) {
            loading = false;
            googleFailure();
        }
    }

    /**
     * Does nothing unless a Cast connection is remote and current; an idle-with-error status is
     * not treated as failure while a load is pending, since the load result decides then.
     */
    private void googleStatus() {
        if (closed || client == null || device != null || !remote) return;
        MediaStatus status = client.getMediaStatus();
        if (status == null) return;
        remotePosition = client.getApproximateStreamPosition();
        paused = client.isPaused();
        if (!loading && status.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
                && status.getIdleReason() == MediaStatus.IDLE_REASON_ERROR) {
            googleFailure();
            return;
        }
        notifyState(client.isBuffering() ? t("Chargement…", "جاري التحميل…")
                : paused ? t("En pause", "متوقف مؤقتاً")
                : t("Lecture sur le téléviseur", "التشغيل على التلفاز"));
    }

    private void googleFailure() {
        if (closed || device != null || !remote) return;
        // The position is captured before detaching, and generation++ makes a pending load result
        // return early.
        long position = remotePosition;
        generation++;
        detachClient();
        // remote is cleared before the session ends so onSessionEnded does not hand playback back
        // a second time.
        remote = false;
        if (cast != null) cast.getSessionManager().endCurrentSession(true);
        backToPhone(position);
        CastVideo current = source.get();
        // For a transport stream the message steers the user to the DLNA row of the same TV.
        listener.error(current != null && current.transportStream()
                ? t("Google Cast ne lit pas ce direct. Choisis le même téléviseur avec « DLNA ».",
                "Google Cast لا يشغّل هذا البث. اختر نفس التلفاز مع « DLNA ».")
                : t("La TV ne peut pas lire ce lien. La lecture reprend sur le téléphone.",
                "لا يستطيع التلفاز تشغيل هذا الرابط. يستأنف التشغيل على الهاتف."));
    }

    private void detachClient() {
        if (client == null) return;
        client.unregisterCallback(media);
        client = null;
    }

    private void connectDlna(DlnaProtocol.Device chosen) {
        CastVideo video = source.get();
        if (video == null) return;
        // device must be set before loadDlna, which reads it as the target.
        device = chosen;
        remote = true;
        paused = false;
        remotePosition = video.positionMs;
        receiver = chosen.name;
        loadDlna(video);
    }

    private void loadDlna(CastVideo video) {
        loadDlna(video, true);
    }

    /**
     * If the renderer rejects video/mp2t, one retry is made as video/mpeg; the retry passes false
     * so it cannot loop.
     */
    private void loadDlna(CastVideo video, boolean allowTransportStreamRetry) {
        int ticket = ++generation;
        DlnaProtocol.Device target = device;
        loading = true;
        failedPolls = 0;
        notifyState(t("Connexion…", "جاري الاتصال…"));
        dlna.load(target, video, (state, ok) -> ui(() -> {
            // Ignored if a newer load started or the device changed.
            if (ticket != generation || device != target) return;
            loading = false;
            if (!ok || state == null) {
                if (allowTransportStreamRetry
                        && "video/mp2t".equals(video.contentType)) {
                    loadDlna(video.as("video/mpeg"), false);
                    return;
                }
                // After the final failure the renderer is stopped; if that succeeds playback
                // returns to the phone at the original position, otherwise the session stays
                // remote with a label telling the user to stop it.
                dlna.stop(target, (position, stopped) -> ui(() -> {
                    if (ticket != generation || device != target) return;
                    if (stopped) backToPhone(video.positionMs);
                    else notifyState(t("Lecture TV indisponible · arrêter pour revenir au téléphone",
                            "التشغيل على التلفاز غير متاح · أوقف البث للعودة إلى الهاتف"));
                    listener.error(t("Lien ou format non accepté par ce téléviseur.",
                            "التلفاز لا يقبل هذا الرابط أو هذه الصيغة."));
                }));
                return;
            }
            dlnaStatus(state);
            // Polling starts only after a successful load, every 3000 ms.
            schedulePoll();
        }));
    }

    /**
     * Maps transport state strings to labels; any state other than TRANSITIONING, PAUSED_PLAYBACK
     * or STOPPED is shown as playing.
     */
    private void dlnaStatus(DlnaClient.Playback playback) {
        paused = "PAUSED_PLAYBACK".equals(playback.state);
        remotePosition = playback.position;
        notifyState("TRANSITIONING".equals(playback.state) ? t("Chargement…", "جاري التحميل…")
                : paused ? t("En pause", "متوقف مؤقتاً")
                : "STOPPED".equals(playback.state) ? t("Lecture arrêtée", "توقف التشغيل")
                : t("Lecture sur le téléviseur", "التشغيل على التلفاز"));
    }

    private void pollDlna() {
        // Skipped while stopped, closed, not on DLNA, or while a load is pending, since loadDlna
        // schedules polling itself after its result.
        if (closed || !started || device == null || loading) return;
        DlnaProtocol.Device target = device;
        int ticket = generation;
        dlna.poll(target, (playback, ok) -> ui(() -> {
            if (ticket != generation || device != target) return;
            if (ok) {
                failedPolls = 0;
                dlnaStatus(playback);
            } else if (++failedPolls >= 3) notifyState(
                    t("Téléviseur inaccessible · vérifie le Wi-Fi",
                            "التلفاز غير متاح · تحقق من شبكة Wi-Fi"));
            schedulePoll();
        }));
    }

    private void schedulePoll() {
        // Removing first keeps at most one poll queued.
        handler.removeCallbacks(poll);
        if (started && device != null && !closed) handler.postDelayed(poll, 3000);
    }

    private void notifyState(String label) {
        listener.state(remote, receiver, paused, label);
    }

    /**
     * When nothing is remote this opens the picker path instead; item 0 toggles pause and item 1
     * disconnects.
     */
    void controls() {
        if (!remote) {
            show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(receiver)
                .setItems(new String[]{
                        paused ? t("Reprendre", "استئناف") : t("Pause", "إيقاف مؤقت"),
                        t("Arrêter le Cast · lire sur le téléphone",
                                "إيقاف البث · التشغيل على الهاتف")}, (dialog, i) -> {
                    if (i == 0) togglePause();
                    else disconnect();
                })
                .setNegativeButton(t("Fermer", "إغلاق"), null)
                .show();
    }

    void togglePause() {
        // Ignored while a load is pending.
        if (loading) return;
        if (device != null) {
            DlnaProtocol.Device target = device;
            int ticket = generation;
            // Sends the opposite of the current pause state and takes the renderer's returned
            // state as the new one.
            dlna.pause(target, !paused, (state, ok) -> ui(() -> {
                if (ticket != generation || device != target) return;
                if (ok) dlnaStatus(state);
                else listener.error(t("Commande non acceptée par le téléviseur.",
                        "التلفاز لا يقبل هذا الأمر."));
            }));
            return;
        }
        if (client == null) return;
        try {
            // For Cast the paused flag is not changed here; the new state arrives through
            // onStatusUpdated.
            if (paused) client.play();
            else client.pause();
        } catch (RuntimeException e) {
            listener.error(t("Téléviseur inaccessible. Vérifie le Wi-Fi.",
                    "التلفاز غير متاح. تحقق من شبكة Wi-Fi."));
        }
    }

    private void disconnect() {
        if (device != null) {
            DlnaProtocol.Device target = device;
            int ticket = generation;
            dlna.stop(target, (position, ok) -> ui(() -> {
                if (ticket != generation || device != target) return;
                // A null position from the renderer falls back to the last polled position.
                if (ok) backToPhone(position == null ? remotePosition : position);
                else listener.error(t("Impossible d’arrêter la TV. Vérifie le réseau ou arrête la vidéo sur le téléviseur.",
                        "تعذر إيقاف البث. تحقق من الشبكة أو أوقف الفيديو على التلفاز."));
            }));
        } else if (cast != null) {
            if (client != null) {
                // Recorded so onSessionEnded hands playback back at the receiver's position.
                remotePosition = client.getApproximateStreamPosition();
            }
            cast.getSessionManager().endCurrentSession(true);
        }
    }

    /**
     * While remote, the new video is sent to the same receiver; without a video the cast is
     * stopped.
     */
    void newVideo() {
        if (!remote) return;
        CastVideo video = source.get();
        if (video == null) {
            disconnect();
            return;
        }
        remotePosition = video.positionMs;
        if (device != null) loadDlna(video);
        else loadGoogle(video);
    }

    private void backToPhone(long position) {
        // Bumping generation makes every pending load, poll or pause result return early.
        generation++;
        device = null;
        remote = false;
        loading = false;
        paused = false;
        handler.removeCallbacks(poll);
        receiver = "";
        CastVideo video = source.get();
        // Live video resumes at 0 rather than at a remote offset.
        listener.returned(video != null && video.live ? 0 : position);
        notifyState("");
    }

    /**
     * Every async result runs through here; it is dropped after close or once the activity is
     * destroyed.
     */
    private void ui(Runnable action) {
        handler.post(() -> {
            if (!closed && !activity.isDestroyed()) action.run();
        });
    }

    void start() {
        started = true;
        // On return to the foreground, a still connected session is adopted without reloading; if
        // Cast was remote and the session is gone, playback returns to the phone.
        if (permitted() && cast != null) {
            CastSession session = cast.getSessionManager().getCurrentCastSession();
            if (session != null && session.isConnected()) {
                connectGoogle(session, false);
            } else if (remote && device == null) backToPhone(remotePosition);
        }
        // Restarts DLNA polling if a device is still the target.
        schedulePoll();
    }

    /**
     * Pauses polling and closes the picker but keeps remote state, so start() can resume it.
     */
    void stop() {
        started = false;
        dismissPicker();
        handler.removeCallbacks(poll);
    }

    @Override
    public void close() {
        // closed is set first so queued ui() actions and pending callbacks return early.
        closed = true;
        generation++;
        stop();
        detachClient();
        if (cast != null) cast.getSessionManager()
                .removeSessionManagerListener(sessions, CastSession.class);
        dlna.close();
        // Also drops ui() actions already posted but not yet run.
        handler.removeCallbacksAndMessages(null);
    }
}
