/*
 * Plays one network video in an activity that can go fullscreen. The address, an optional variant
 * list and an optional list of fallback channels come from the launching intent, or the user types
 * a link by hand. receive() parses the intent and strips its extras, build() recreates the whole
 * view tree, and start()/release() create and tear down the ExoPlayer only while the activity is
 * in the foreground and not casting. A one-second adaptQuality loop on the main thread feeds
 * throughput into AutoQuality, detects long stalls, fires scheduled reconnects and tunes live
 * catch-up speed. Quality switches resolve a variant address on a single worker thread, which
 * works only on local copies and posts its result back to the main thread. That result is dropped
 * if qualityGeneration has changed since the request.
 */
package com.cydaria.pro;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.atshared.UpdatePrompt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Video player with manual link entry, quality switching and Cast support. */
public class PlayerActivity extends FragmentActivity {
    /**
     * Opaque ARGB palette. BLUE marks active chips, icons and primary buttons, PANEL is the
     * secondary button fill, and MUTED is used for status and channel text.
     */
    private static final int BG=0xFF17191E,PANEL=0xFF272C34,BLUE=0xFF80C4FF,WHITE=0xFFF6F7FB,MUTED=0xFFB2B9C5;
    /**
     * Converts density-independent units to whole pixels. For example, 48 at density 2.75 gives
     * 132.
     */
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
    /**
     * Every caller passes the French text first and the Arabic text second. Arabic wins whenever
     * arabic is set; otherwise the French string is shown, or its English mapping from UiText when
     * uiLanguage is "en".
     */
    private String t(String fr,String ar){ return arabic ? ar : ("en".equals(uiLanguage) ? UiText.english(fr) : fr); }

    /**
     * All view fields are reassigned by each build() call, so references taken before a rebuild
     * point at detached views. player is null whenever no local playback exists.
     */
    private PlayerView surface; private ExoPlayer player; private LinearLayout root, body, top, info, remotePanel;
    private HorizontalScrollView qualityBar; private LinearLayout qualityButtons; private TextView status,fullscreen,retry,remoteTitle,remotePause;
    private TextView channelLabel;
    private UpdatePrompt updates;
    private FrameLayout videoHost; private ScrollView infoScroll; private ImageButton zoomButton,topCast,castButton; private CastController cast;
    /**
     * lastInsets lets applyFullscreen reapply padding at once instead of waiting for the next
     * inset dispatch. stream is null when there is nothing to play. qualityChannel holds the id of
     * the fallback channel whose sources are currently in qualities.
     */
    private WindowInsets lastInsets; private Uri stream; private String title="", channel="", mimeType, uiLanguage="fr", qualityChannel="";
    /**
     * position is the resume point in milliseconds, written by release(). foreground is true
     * between onStart and onStop and gates almost every playback entry point. invalid means a link
     * was supplied but rejected. nativeAdaptive records whether the selected video track group can
     * switch renditions by itself.
     */
    private long position; private boolean foreground,liveHint,arabic,full,zoom,invalid,allowManualLink=true,nativeAdaptive;
    /**
     * Orientation requested before entering fullscreen, restored on leaving it.
     */
    private int normalOrientation=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Posts the adaptQuality loop and delivers resolver results, so both run on the main thread.
     */
    private final Handler qualityHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so variant address resolutions run one at a time in submission order.
     */
    private final ExecutorService qualityWorker = Executors.newSingleThreadExecutor();
    /**
     * Handles to the in-flight resolution, kept so cancelQualityRequest can abort both the
     * resolver and its task.
     */
    private Future<?> resolving; private QualityResolver resolver; private List<VideoQuality> qualities = Collections.emptyList();
    private AutoQuality autoQuality = new AutoQuality(qualities);
    /**
     * qualityGeneration increases on every cancel, and a resolver result is applied only if the
     * generation is unchanged. pendingQuality is the index being resolved, or -1 when none is.
     */
    private int qualityGeneration, pendingQuality=-1;
    /**
     * Label derived from the decoded video height. When set, it replaces the variant's nominal
     * label on the Auto chip.
     */
    private String actualQuality="";
    private FallbackChannels fallbackChannels=new FallbackChannels(Collections.emptyList(),"",true);
    /**
     * A new throughput meter is made for each player. stalledSince is -1 when not stalled;
     * otherwise it holds the elapsedRealtime at which the current stall began.
     */
    private MediaThroughput throughput; private long stalledSince=-1; private final ReconnectPolicy reconnect=new ReconnectPolicy();
    /**
     * Counts consecutive resolution failures that were not network failures. After the third,
     * resolverBackoffUntil is set 60 s ahead; until then adaptive ticks are skipped and reconnect
     * scheduling receives that deadline.
     */
    private int resolverFailures; private long resolverBackoffUntil;
    /**
     * Runs once per second while the activity is in the foreground. When foreground is false it
     * returns before reposting, so the chain ends, and onStart must post it again.
     */
    private final Runnable adaptQuality = new Runnable() {
        public void run(){
            if(!foreground) return;
            long now=SystemClock.elapsedRealtime();
            // Playback counts as progressing only when a local player is playing and no quality
            // switch is pending.
            reconnect.observePlayback(now,
                player != null && player.isPlaying() && !cast.isRemote()
                    && pendingQuality < 0);
            // takeRetry is true when a scheduled reconnect is due. The retry prefers AutoQuality's
            // reconnect index. With no variants the player is rebuilt from stream; with variants
            // but no usable index the error screen is shown without another reconnect.
            if(reconnect.takeRetry(now,foreground,cast.isRemote(),pendingQuality>=0)){
                resolverFailures=0; resolverBackoffUntil=0;
                int retryIndex=autoQuality.reconnectIndex();
                if(retryIndex>=0){ autoQuality.retry(retryIndex); changeQuality(retryIndex); }
                else if(qualities.isEmpty()){ release(); start(); } else playbackError(false);
            }
            // Adaptive logic runs only when nothing else owns playback: no pending reconnect, no
            // quality switch, no casting, no player error, and the resolver backoff has passed.
            if(player != null && !reconnect.pending() && pendingQuality < 0
                    && !cast.isRemote() && player.getPlayerError()==null
                    && now >= resolverBackoffUntil){
                boolean buffering=player.getPlaybackState()==Player.STATE_BUFFERING;
                boolean playing=player.getPlayWhenReady();
                // Throughput is fed to AutoQuality only while playback is wanted, so paused
                // stretches are not measured as low bandwidth.
                MediaThroughput.Sample sample=throughput==null ? null : throughput.drain(now);
                if(sample != null && playing)
                    autoQuality.sample(now,sample.elapsedMs,sample.bytes,sample.bitrate);
                // A stall means play is wanted, the player is buffering and under one second is
                // buffered. The timer starts on the first such tick and resets on any tick that
                // does not match.
                if(playing && buffering && player.getTotalBufferedDuration() < 1000){
                    if(stalledSince < 0) stalledSince=now;
                }else stalledSince=-1;
                // Example: a stall that began at 100000 ms triggers at the tick at 125000 ms or
                // later. When online, the current quality is treated as failed so recoverQuality
                // can step down or change channel. When offline, a reconnect is queued that keeps
                // the player.
                if(stalledSince >= 0 && now-stalledSince >= 25000){
                    stalledSince=-1;
                    if(deviceOnline()) recoverQuality(autoQuality.current(),false);
                    else queueReconnect(false);
                }else{
                    // Otherwise AutoQuality decides from the active flag (play wanted and ready or
                    // buffering), the buffering flag, the buffered duration and nativeAdaptive. A
                    // non-negative result is the variant to switch to.
                    int next=autoQuality.tick(now,playing && (
                                player.getPlaybackState()==Player.STATE_READY || buffering),
                            buffering,player.getTotalBufferedDuration(),nativeAdaptive);
                    if(next>=0) changeQuality(next);
                }
            } else stalledSince=-1;
            // Applies only to streams hinted as live that the player does not itself report as
            // live. LiveCatchUp maps the buffered amount to a speed, and the speed is changed only
            // when it differs by more than 0.001, which avoids resetting the same parameters every
            // second.
            if(player != null && liveHint && !player.isCurrentMediaItemLive() && !cast.isRemote()
                    && player.getPlaybackState()==Player.STATE_READY){
                float live=LiveCatchUp.speed(player.getTotalBufferedDuration());
                if(Math.abs(player.getPlaybackParameters().speed-live)>.001f)
                    player.setPlaybackParameters(new PlaybackParameters(live));
            }
            // onStart removes pending callbacks before posting, so only one copy of this chain is
            // ever queued.
            qualityHandler.postDelayed(this,1000);
        }
    };

    /**
     * The order matters. receive() must run before build() because build reads stream, title and
     * allowManualLink. cast must exist before build() because build binds cast::togglePause and
     * cast::show, and a method reference on a null field throws.
     */
    @Override public void onCreate(Bundle b){
        super.onCreate(b); configureWindow(); receive(getIntent());
        updates=new UpdatePrompt(this,"https://player-updates.example/download/player/","com.cydaria.pro",13L);
        // Optional update prompts are suppressed when the launching intent says an update check
        // was already done.
        updates.suppressOptional(getIntent()!=null&&getIntent().getBooleanExtra("atlas_update_checked",false));
        // Entering remote playback cancels any pending reconnect and quality request, then
        // releases the local player, which stores its position. returned() records where remote
        // playback stopped, so the next start() seeks there. Leaving remote playback restarts
        // locally.
        cast=new CastController(this,this::castVideo,new CastController.Listener(){
            public void state(boolean remote,String device,boolean paused,String status){
                if(remote){ reconnect.cancelPending(); cancelQualityRequest(); release(); }
                showRemote(remote,device,paused,status); if(!remote) start();
            }
            public void returned(long position){ PlayerActivity.this.position=position; }
            public void error(String message){ Toast.makeText(PlayerActivity.this,message,Toast.LENGTH_LONG).show(); }
        });
        build();
        // Back first leaves fullscreen and only finishes from the normal layout.
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true){
            public void handleOnBackPressed(){ goBack(); }
        });
    }
    private void goBack(){ if(full) setFullscreen(false); else finish(); }
    /**
     * Treats the new intent as a fresh video. Position is zeroed after release() so the old resume
     * point is not reused; the intent is re-parsed, the views are rebuilt, the cast side is told a
     * new video exists, and start() runs, which does nothing while in the background.
     */
    @Override protected void onNewIntent(Intent i){ super.onNewIntent(i); cancelQualityRequest(); if(full) setFullscreen(false); release(); position=0; setIntent(i); receive(i); build(); cast.newVideo(); start(); }
    /**
     * Recomputes the video/info split for the new orientation and asks for insets again, because
     * the bars and cutout may have moved.
     */
    @Override public void onConfigurationChanged(Configuration c){ super.onConfigurationChanged(c); applyPreviewLayout(); root.requestApplyInsets(); }

    /**
     * Lets content draw behind the system bars and display cutouts, leaving applyInsets to pad by
     * hand. Android 11+ uses the ALWAYS cutout mode; Android 9–10 uses SHORT_EDGES.
     */
    private void configureWindow(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
            WindowManager.LayoutParams attrs=getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode=Build.VERSION.SDK_INT>=Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);
        }
    }

    /**
     * Parses everything the launch intent carries, then removes the stream, variant and channel
     * extras, the data and the clip data from it, so they are no longer held on the activity's
     * intent.
     */
    private void receive(Intent i){
        Log.setLogLevel(Log.LOG_LEVEL_OFF);
        reconnect.reset();
        // PlaybackLaunch combines whether this intent brings a playable video with the explicit
        // flag, which is null when the extra is absent. A refusal is written back into the intent
        // as false.
        Boolean declared=i.hasExtra("allow_manual_link")
                ? Boolean.valueOf(i.getBooleanExtra("allow_manual_link", false)) : null;
        liveHint=i.getBooleanExtra("stream_live",false);
        // Language order is the ui_language extra, then the first system locale's language; any
        // value other than "ar" or "en" becomes "fr". For example, "de" falls to French. Resources
        // are then reconfigured to that locale.
        String requested=i.getStringExtra("ui_language");
        Configuration systemConfiguration=getResources().getConfiguration();
        Locale fallbackLocale=Build.VERSION.SDK_INT>=Build.VERSION_CODES.N
                ? systemConfiguration.getLocales().get(0) : systemConfiguration.locale;
        if(requested==null && fallbackLocale!=null) requested=fallbackLocale.getLanguage();
        uiLanguage=requested; if(!"ar".equals(uiLanguage)&&!"en".equals(uiLanguage)) uiLanguage="fr";
        arabic="ar".equals(uiLanguage);
        Configuration configuration=getResources().getConfiguration();
        Configuration localized=new Configuration(configuration); localized.setLocale(Locale.forLanguageTag(uiLanguage));
        getResources().updateConfiguration(localized,getResources().getDisplayMetrics());
        title=clean(i.getStringExtra("title")); channel=clean(i.getStringExtra("channel"));
        // The stream_url extra wins, and VIEW data is used only when it is absent.
        // StreamAddress.parse returns null for unacceptable input, so invalid is true only when
        // something was supplied and rejected.
        String raw=i.getStringExtra("stream_url"); if(raw==null && Intent.ACTION_VIEW.equals(i.getAction())) raw=i.getDataString();
        String safe=StreamAddress.parse(raw); stream=safe==null?null:Uri.parse(safe); mimeType=StreamAddress.mediaType(i.getType());
        invalid=raw!=null&&stream==null;
        allowManualLink=PlaybackLaunch.allowManualLink(stream!=null, declared);
        if(!allowManualLink) i.putExtra("allow_manual_link", false);
        ArrayList<VideoQuality> receivedQualities=new ArrayList<>();
        String raw_qualities=i.getStringExtra("stream_variants");
        String selected_quality=i.getStringExtra("selected_variant");
        // The variant JSON is ignored when longer than 65536 characters. At most the first 32
        // entries are read and non-object entries are skipped. A parse error keeps the entries
        // read so far, and VideoQuality.valid filters the result.
        if(raw_qualities!=null&&raw_qualities.length()<=65536){ try{
            JSONArray values=new JSONArray(raw_qualities);
            for(int index=0;index<Math.min(values.length(),32);index++){
                JSONObject item=values.optJSONObject(index); if(item==null) continue;
                receivedQualities.add(new VideoQuality(item.optString("id"),
                        item.optString("quality"),item.optString("resolve_url")));
            }
        }catch(JSONException ignored){} }
        // Auto mode is on only when quality_mode is exactly "auto". Every index whose id equals
        // selected_variant is passed to selected() in turn.
        qualities=VideoQuality.valid(receivedQualities); autoQuality=new AutoQuality(qualities);
        autoQuality.mode("auto".equals(i.getStringExtra("quality_mode")));
        for(int mapped=0;mapped<qualities.size();mapped++)
            if(qualities.get(mapped).id.equals(selected_quality))
                autoQuality.selected(mapped,SystemClock.elapsedRealtime());
        // Resets per-stream state so nothing carries over from a previous video.
        actualQuality=""; nativeAdaptive=false;
        resolverFailures=0; resolverBackoffUntil=0;
        // Id of the channel now playing; fallbackChannels.next uses it to pick another.
        qualityChannel=clean(i.getStringExtra("selected_channel"));
        String commentary_language=clean(i.getStringExtra("commentary_language"));
        List<FallbackChannels.Channel> received=new ArrayList<>();
        String raw_channels=i.getStringExtra("stream_channels");
        // The channel JSON is capped at 262144 characters and 16 entries. Ids must be 1–160
        // letters, digits, underscores or hyphens. A repeated id is skipped, so its first
        // occurrence wins, and each channel keeps at most 32 sources.
        if(raw_channels!=null&&raw_channels.length()<=262144){ try{
            JSONArray values=new JSONArray(raw_channels);
            Set<String> ids=new HashSet<>();
            for(int index=0;index<Math.min(values.length(),16);index++){
                JSONObject item=values.optJSONObject(index); if(item==null) continue;
                String id=item.optString("id");
                if(!id.matches("[A-Za-z0-9_-]{1,160}")||!ids.add(id)) continue;
                JSONArray source_values=item.optJSONArray("sources");
                ArrayList<VideoQuality> sources=new ArrayList<>();
                if(source_values!=null) for(int q=0;q<Math.min(source_values.length(),32);q++){
                    JSONObject source=source_values.optJSONObject(q); if(source==null) continue;
                    sources.add(new VideoQuality(source.optString("id"),
                            source.optString("quality"),source.optString("resolve_url")));
                }
                received.add(new FallbackChannels.Channel(id,
                        clean(item.optString("name")),clean(item.optString("language")),sources));
            }
        }catch(JSONException ignored){} }
        // Falling back to channels in other commentary languages is on unless the extra says
        // otherwise.
        boolean fallback_languages=i.getBooleanExtra("fallback_other_languages",true);
        fallbackChannels=new FallbackChannels(received,commentary_language,fallback_languages);
        i.removeExtra("stream_url"); i.removeExtra("stream_variants");
        i.removeExtra("selected_variant"); i.removeExtra("quality_mode");
        i.removeExtra("stream_channels");
        i.removeExtra("selected_channel"); i.removeExtra("commentary_language");
        i.removeExtra("fallback_other_languages"); i.setData(null); i.setClipData(null);
    }
    /**
     * Null becomes "". Text is cut to 180 chars and each CR or LF becomes a space, so "A\r\nB"
     * becomes "A  B" with two spaces.
     */
    private String clean(String v){ return v==null?"":v.substring(0,Math.min(v.length(),180)).replaceAll("[\\r\\n]", " "); }

    private TextView text(String s,int sp,int color){ TextView v=new TextView(this); v.setText(s); v.setTextSize(sp); v.setTextColor(color); v.setGravity(Gravity.START|Gravity.CENTER_VERTICAL); return v; }
    private GradientDrawable shape(int color,int radius){ GradientDrawable d=new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * Primary buttons draw dark text on BLUE; secondary buttons draw white text on PANEL. Every
     * button is at least 50dp tall.
     */
    private TextView button(String s,Runnable r,boolean primary){ TextView v=text(s,16,primary?BG:WHITE); v.setTypeface(null,Typeface.BOLD); v.setPadding(dp(14),dp(14),dp(14),dp(14)); v.setMinHeight(dp(50)); v.setGravity(Gravity.CENTER); v.setBackground(shape(primary?BLUE:PANEL,14)); v.setOnClickListener(x->r.run()); return v; }
    /**
     * Replaces the whole content view. It runs on create, on a new intent and after a manual link
     * is accepted, and every view field is reassigned each time.
     */
    private void build(){ root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(BG); root.setLayoutDirection(arabic?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR);
        // Caches the latest insets so fullscreen changes can reapply them at once.
        root.setOnApplyWindowInsetsListener((v,insets)->{ lastInsets=insets; applyInsets(insets); return insets; }); setContentView(root); root.requestApplyInsets();
        top=new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(20),dp(10),dp(16),dp(10));
        // With manual links allowed the fixed brand text is shown; otherwise a generic localized
        // title.
        String pageTitle=allowManualLink?"AT Player Pro":t("Lecture vidéo","تشغيل الفيديو");
        setTitle(pageTitle);
        TextView brand=text(pageTitle,20,WHITE); brand.setTypeface(null,Typeface.BOLD); top.addView(brand,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); topCast=castIcon(); top.addView(topCast,new LinearLayout.LayoutParams(dp(48),dp(48))); top.addView(button(t("Fermer","إغلاق"),this::finish,false)); root.addView(top);
        body=new LinearLayout(this); root.addView(body,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); videoHost=new FrameLayout(this); videoHost.setBackgroundColor(Color.BLACK); body.addView(videoHost);
        // The built-in controller's fullscreen button is routed to setFullscreen. The surface
        // stays GONE when there is no stream.
        surface=new PlayerView(this); surface.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING); surface.setKeepScreenOn(true); surface.setShowSubtitleButton(true); surface.setUseController(true); surface.setFullscreenButtonClickListener(this::setFullscreen); surface.setRepeatToggleModes(Player.REPEAT_MODE_OFF); surface.setVisibility(stream==null?View.GONE:View.VISIBLE); videoHost.addView(surface,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER));
        zoomButton=new ImageButton(this); zoomButton.setImageResource(R.drawable.ic_zoom); zoomButton.setPadding(dp(12),dp(12),dp(12),dp(12)); zoomButton.setBackground(shape(0xDD17191E,14)); zoomButton.setOnClickListener(v->{zoom=!zoom;applyZoom();}); castButton=castIcon();
        // The overlay may be null. The zoom, cast and quality views are still created then, so
        // later visibility calls on them stay valid even though they are not attached.
        FrameLayout overlay=surface.getOverlayFrameLayout();
        if(overlay!=null){
            FrameLayout.LayoutParams zoomSize=new FrameLayout.LayoutParams(dp(48),dp(48),Gravity.END|Gravity.TOP);
            zoomSize.setMargins(dp(12),dp(12),dp(12),dp(12)); overlay.addView(zoomButton,zoomSize);
            FrameLayout.LayoutParams castSize=new FrameLayout.LayoutParams(dp(48),dp(48),Gravity.END|Gravity.TOP);
            // The end margin 68 equals the zoom button's 12 margin plus its 48 width plus an 8
            // gap, so the cast icon sits just left of it.
            castSize.setMargins(dp(12),dp(12),dp(68),dp(12)); overlay.addView(castButton,castSize); overlay.bringToFront();
        }
        qualityBar=new HorizontalScrollView(this); qualityBar.setHorizontalScrollBarEnabled(false);
        qualityBar.setFillViewport(false); qualityBar.setSaveEnabled(false);
        qualityButtons=new LinearLayout(this); qualityButtons.setGravity(Gravity.CENTER_VERTICAL); qualityBar.addView(qualityButtons);
        // The quality bar stays left-to-right even in Arabic, keeping the chip order stable. Its
        // end margin of 132 leaves room for both 48dp icons.
        qualityBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        if(overlay!=null){
            FrameLayout.LayoutParams qualitySize=new FrameLayout.LayoutParams(MATCH_PARENT,dp(52),Gravity.START|Gravity.TOP);
            qualitySize.setMargins(dp(12),dp(12),dp(132),0); overlay.addView(qualityBar,qualitySize);
        }
        renderQualities();
        // Overlay buttons follow the controller's visibility. The quality bar also stays hidden
        // when there are no variants or when casting.
        surface.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility->{
            zoomButton.setVisibility(visibility); castButton.setVisibility(visibility);
            qualityBar.setVisibility(!qualities.isEmpty()&&!cast.isRemote() ? visibility : View.GONE);
        });
        // The listener fires only on changes, so the initial visibility is copied from the
        // controller here.
        zoomButton.setVisibility(surface.isControllerFullyVisible()?View.VISIBLE:View.GONE);
        castButton.setVisibility(zoomButton.getVisibility());
        qualityBar.setVisibility(qualities.isEmpty()?View.GONE:zoomButton.getVisibility());
        applyZoom();
        // This panel covers the video host during remote playback. showRemote toggles it and fills
        // in its title and pause label.
        remotePanel=new LinearLayout(this); remotePanel.setOrientation(LinearLayout.VERTICAL); remotePanel.setGravity(Gravity.CENTER); remotePanel.setPadding(dp(24),dp(20),dp(24),dp(20)); remotePanel.setBackgroundColor(Color.BLACK); remotePanel.setVisibility(View.GONE);
        ImageButton bigCast=castIcon(); remotePanel.addView(bigCast,new LinearLayout.LayoutParams(dp(64),dp(64)));
        remoteTitle=text("",22,WHITE); remoteTitle.setGravity(Gravity.CENTER); remoteTitle.setPadding(0,dp(16),0,dp(20)); remotePanel.addView(remoteTitle);
        remotePause=button(t("Pause","إيقاف مؤقت"),cast::togglePause,false); remotePanel.addView(remotePause,new LinearLayout.LayoutParams(dp(180),WRAP_CONTENT));
        TextView manageCast=button(t("Gérer le Cast","إدارة البث"),cast::show,false); LinearLayout.LayoutParams mc=new LinearLayout.LayoutParams(dp(180),WRAP_CONTENT); mc.topMargin=dp(12); remotePanel.addView(manageCast,mc);
        videoHost.addView(remotePanel,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        // Placeholder shown when there is no stream; the host background switches from black to
        // BG.
        if(stream==null){ LinearLayout empty=new LinearLayout(this); empty.setOrientation(LinearLayout.VERTICAL); empty.setGravity(Gravity.CENTER); empty.setPadding(dp(24),dp(24),dp(24),dp(24));
            ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.ic_video); empty.addView(logo,new LinearLayout.LayoutParams(dp(96),dp(96)));
            TextView label=text(allowManualLink?t("Vos vidéos. Votre lecteur.","فيديوهاتك. مشغّلك."):t("Vidéo indisponible","الفيديو غير متاح"),26,WHITE); label.setGravity(Gravity.CENTER); label.setTypeface(null,Typeface.BOLD); label.setPadding(0,dp(24),0,0); empty.addView(label); videoHost.addView(empty,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); videoHost.setBackgroundColor(BG); }
        info=new LinearLayout(this); info.setPadding(dp(20),dp(12),dp(20),dp(20)); info.setOrientation(LinearLayout.VERTICAL);
        channelLabel=null;
        if(stream!=null){ TextView heading=text(title.isEmpty()?t("Lecture vidéo","تشغيل الفيديو"):title,20,WHITE); heading.setTypeface(null,Typeface.BOLD); info.addView(heading);
            channelLabel=text(channel,16,MUTED); channelLabel.setVisibility(channel.isEmpty()?View.GONE:View.VISIBLE); info.addView(channelLabel);}
        // With no stream there are three messages: manual links disabled, a rejected link, or no
        // link yet. With a stream the text reads "connecting".
        status=text(stream==null?(!allowManualLink?t("Vidéo indisponible. Ferme le lecteur et réessaie.","الفيديو غير متاح. أغلق المشغّل وأعد المحاولة."):invalid?t("Lien invalide. Ajoute une adresse vidéo HTTP ou HTTPS.","الرابط غير صالح. أضف رابط فيديو HTTP أو HTTPS."):t("Ajoute un lien vidéo pour commencer.","أضف رابط فيديو للبدء.")):t("Connexion…","جارٍ الاتصال…"),16,MUTED); status.setPadding(0,dp(12),0,dp(18)); info.addView(status);
        if(allowManualLink) info.addView(button(t("+  Ajouter un lien","+  إضافة رابط"),this::addLink,true),new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        LinearLayout actions=new LinearLayout(this); actions.setPadding(0,dp(10),0,0);
        // Retry clears reconnect state and the resolver backoff and marks the current variant for
        // retry. With a variant it rebuilds through changeQuality; otherwise it recreates the
        // player from stream.
        retry=button(t("Réessayer","إعادة المحاولة"),()->{reconnect.reset(); resolverFailures=0; resolverBackoffUntil=0;
            int current=autoQuality.current(); autoQuality.retry(current); if(current>=0) changeQuality(current); else{ release(); start(); }},false);
        retry.setVisibility(View.GONE); LinearLayout.LayoutParams retryLayout=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); retryLayout.setMarginEnd(dp(8)); actions.addView(retry,retryLayout);
        fullscreen=button(t("Plein écran","ملء الشاشة"),()->setFullscreen(!full),false); fullscreen.setVisibility(stream==null?View.GONE:View.VISIBLE); actions.addView(fullscreen,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); info.addView(actions);
        infoScroll=new ScrollView(this); infoScroll.setFillViewport(false); infoScroll.addView(info); body.addView(infoScroll);
        // Run last so the layout and system bars match full, for example after a manual link
        // resets full to false.
        applyFullscreen(); }
    private void addLink(){
        if(!allowManualLink) return;
        EditText input=new EditText(this); input.setTextSize(17); input.setSingleLine(true); input.setHint("https://…");
        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI);
        // Suppresses personalized keyboard learning and autofill on API 26+, and input is capped
        // at 8192 chars.
        input.setImeOptions(EditorInfo.IME_ACTION_GO|(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING:0));
        input.setTextDirection(View.TEXT_DIRECTION_LTR); input.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        input.setSaveEnabled(false); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) input.setImportantForAutofill(EditText.IMPORTANT_FOR_AUTOFILL_NO);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8192)});
        LinearLayout box=new LinearLayout(this); box.setPadding(dp(20),dp(8),dp(20),dp(8)); box.addView(input,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle(t("Ajouter un lien vidéo","إضافة رابط فيديو")).setView(box).setPositiveButton(t("Lire","تشغيل"),null).setNegativeButton(t("Annuler","إلغاء"),null).create();
        // The positive button's listener is replaced after show() so rejected input shows an
        // inline error and keeps the dialog open. Acceptance drops variants, fallback channels and
        // all per-stream state, because a typed link carries none of them.
        dialog.setOnShowListener(d->{ Runnable accept=()->{ String safe=StreamAddress.parse(input.getText().toString()); if(safe==null){ input.setError(t("Entre un lien vidéo HTTP ou HTTPS valide.","أدخل رابط فيديو HTTP أو HTTPS صالحاً.")); return; } cancelQualityRequest(); release(); reconnect.reset(); resolverFailures=0; resolverBackoffUntil=0; qualities=Collections.emptyList(); autoQuality=new AutoQuality(qualities); fallbackChannels=new FallbackChannels(Collections.emptyList(),"",true); qualityChannel=""; stream=Uri.parse(safe); mimeType=null; position=0; title=""; channel=""; liveHint=false; invalid=false; full=false; input.setText(""); dialog.dismiss(); build(); cast.newVideo(); start(); };
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->accept.run()); input.setOnEditorActionListener((v,id,e)->{if(id==EditorInfo.IME_ACTION_GO){accept.run();return true;}return false;}); });
        // Any dismissal clears the field, including cancel.
        dialog.setOnDismissListener(d->input.setText(""));
        dialog.show(); }
    /**
     * Ignored without a stream or when nothing changes. The previous orientation request is saved
     * only on entry and restored on exit.
     */
    private void setFullscreen(boolean want){
        if(stream==null||full==want) return;
        if(want) normalOrientation=getRequestedOrientation();
        full=want; setRequestedOrientation(want?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:normalOrientation);
        applyFullscreen(); surface.showController();
    }
    /**
     * Fullscreen gives the whole body to the video and hides the top bar and info. In landscape
     * the split is side by side at weights 3:1.3, about 70% video. In portrait it is stacked at
     * 3:2, so 60% video.
     */
    private void applyPreviewLayout(){
        if(body==null) return;
        top.setVisibility(full?View.GONE:View.VISIBLE); infoScroll.setVisibility(full?View.GONE:View.VISIBLE);
        boolean landscape=getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE;
        body.setOrientation(full||!landscape?LinearLayout.VERTICAL:LinearLayout.HORIZONTAL);
        if(full) videoHost.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        else if(landscape){ videoHost.setLayoutParams(new LinearLayout.LayoutParams(0,MATCH_PARENT,3)); infoScroll.setLayoutParams(new LinearLayout.LayoutParams(0,MATCH_PARENT,1.3f)); }
        else { videoHost.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,0,3)); infoScroll.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,0,2)); }
    }
    private void applyZoom(){ surface.setResizeMode(zoom?AspectRatioFrameLayout.RESIZE_MODE_ZOOM:AspectRatioFrameLayout.RESIZE_MODE_FIT); zoomButton.setColorFilter(zoom?BLUE:WHITE); zoomButton.setSelected(zoom); zoomButton.setContentDescription(t(zoom?"Afficher toute l’image":"Zoom · remplir l’écran", zoom?"عرض الصورة كاملة":"تكبير · ملء الشاشة")); }
    /**
     * Android 11+ reads system bar and cutout insets; older versions read system window insets.
     * The root is padded only outside fullscreen. In fullscreen only the controller and overlay
     * get cutout padding, and both sides use the larger horizontal safe inset so the controls stay
     * centred.
     */
    private void applyInsets(WindowInsets insets){
        int left,top,right,bottom;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            Insets stable=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());
            left=stable.left; top=stable.top; right=stable.right; bottom=stable.bottom;
        }else { left=insets.getSystemWindowInsetLeft(); top=insets.getSystemWindowInsetTop(); right=insets.getSystemWindowInsetRight(); bottom=insets.getSystemWindowInsetBottom(); }
        root.setPadding(full?0:left,full?0:top,full?0:right,full?0:bottom);
        int overlayLeft=0, overlayTop=0, overlayBottom=0;
        if(full && Build.VERSION.SDK_INT>=Build.VERSION_CODES.P && insets.getDisplayCutout()!=null){
            DisplayCutout cutout=insets.getDisplayCutout();
            overlayLeft=Math.max(cutout.getSafeInsetLeft(),cutout.getSafeInsetRight());
            overlayTop=cutout.getSafeInsetTop(); overlayBottom=cutout.getSafeInsetBottom();
        }
        if(surface != null) {
            View controller=surface.findViewById(androidx.media3.ui.R.id.exo_controller);
            if(controller != null) controller.setPadding(overlayLeft,overlayTop,overlayLeft,overlayBottom);
            FrameLayout overlay=surface.getOverlayFrameLayout();
            if(overlay!=null) overlay.setPadding(overlayLeft,overlayTop,overlayLeft,overlayBottom);
        }
    }
    /**
     * Fullscreen hides the system bars, which come back briefly with a swipe on Android 11+ and
     * through sticky immersive flags on older versions. The layout flags stay set either way, so
     * content is always laid out behind the bars.
     */
    private void applyFullscreen(){ surface.setFullscreenButtonState(full); applyPreviewLayout();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){ WindowInsetsController c=getWindow().getInsetsController(); if(c!=null){ if(full){ c.hide(WindowInsets.Type.systemBars()); c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);} else c.show(WindowInsets.Type.systemBars()); }
        } else getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)|(full?(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN):0));
        if(fullscreen!=null) fullscreen.setText(t(full?"Quitter plein écran":"Plein écran", full?"إنهاء ملء الشاشة":"ملء الشاشة"));
        // Reapplies the cached insets at once, then requests a fresh dispatch for values changed
        // by the bar visibility.
        if(lastInsets!=null) applyInsets(lastInsets); root.requestApplyInsets(); }

    /**
     * Returns early, making start() a no-op, when in the background, casting, already playing or
     * without a stream.
     */
    private void start(){ if(!foreground || cast.isRemote() || player!=null || stream==null) return;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); retry.setVisibility(View.GONE); status.setText(t("Connexion…","جارٍ الاتصال…"));
        // The meter is captured as a local, so transfers from a released player feed only the
        // meter it was built with, never a newer one. Only network transfers are counted.
        final MediaThroughput meter=throughput=new MediaThroughput(); stalledSince=-1;
        DefaultHttpDataSource.Factory http=new DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(8000).setReadTimeoutMs(12000)
            .setTransferListener(new TransferListener(){
                public void onTransferInitializing(DataSource s,DataSpec d,boolean n){}
                public void onTransferStart(DataSource s,DataSpec d,boolean n){}
                public void onBytesTransferred(DataSource s,DataSpec d,boolean n,int bytes){
                    if(n) meter.add(SystemClock.elapsedRealtime(),bytes);
                }
                public void onTransferEnd(DataSource s,DataSpec d,boolean n){}
            });
        // A progressive stream (not DASH, HLS or SmoothStreaming) hinted as live gets
        // LiveStreamDataSource. It also gets a fixed 50 s buffer, with 4 s needed to start and 6 s
        // after a rebuffer, and time prioritized over size.
        boolean progressiveLive=liveHint &&
                Util.inferContentTypeForUriAndMimeType(stream,mimeType)
                        ==C.CONTENT_TYPE_OTHER;
        DataSource.Factory live=progressiveLive?new LiveStreamDataSource.Factory(http):http;
        DefaultMediaSourceFactory mediaFactory=new DefaultMediaSourceFactory(
            new DefaultDataSource.Factory(this,live));
        ExoPlayer.Builder builder=new ExoPlayer.Builder(this).setMediaSourceFactory(mediaFactory);
        if(progressiveLive)
            builder.setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(50_000,50_000,4_000,6_000)
                .setPrioritizeTimeOverSizeThresholds(true).build());
        // Live controls are set before the player attaches, so seek UI never shows for live.
        configureLiveControls(liveHint);
        final ExoPlayer created=player=builder.build();
        // Repeat-all is forced here and again in onRepeatModeChanged. A live item that ends
        // therefore wraps as a repeat transition, which the listener turns into a reconnect.
        surface.setPlayer(created); created.setRepeatMode(Player.REPEAT_MODE_ALL);
        autoQuality.resumed(SystemClock.elapsedRealtime());
        // Each callback first checks player==created, so late events from a replaced player are
        // ignored.
        created.addListener(new Player.Listener(){
            public void onPlaybackStateChanged(int state){
                if(player!=created) return; playbackStatus(state);
                // A natural end with no switch pending rebuilds the player from position 0.
                if(state==Player.STATE_ENDED && pendingQuality<0) queueReconnect(true);
            }
            public void onMediaItemTransition(MediaItem item,int reason){
                if(player!=created) return;
                // The reconnect is posted rather than run inline, so the player is not released
                // from inside its own callback.
                if(reason==Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
                        && (liveHint || created.isCurrentMediaItemLive()))
                    qualityHandler.post(() -> {
                        if(player==created && pendingQuality<0) queueReconnect(true);
                    });
            }
            public void onPlayWhenReadyChanged(boolean play,int reason){
                // Records the user's play choice. Resuming after an error starts recovery;
                // resuming an idle player queues a reconnect that keeps the player.
                if(player!=created) return; reconnect.requestPlay(play);
                if(!play) status.setText(t("En pause","إيقاف مؤقت"));
                else if(created.getPlayerError()!=null && pendingQuality<0)
                    recoverQuality(autoQuality.current(),unsupported(created.getPlayerError()));
                else if(created.getPlaybackState()==Player.STATE_IDLE && pendingQuality<0)
                    queueReconnect(false);
            }
            public void onRepeatModeChanged(int mode){
                if(player==created && mode!=Player.REPEAT_MODE_ALL)
                    created.setRepeatMode(Player.REPEAT_MODE_ALL);
            }
            public void onTracksChanged(Tracks tracks){
                // Recomputed on each track change: true only if a selected video group supports
                // adaptive switching.
                if(player!=created) return; nativeAdaptive=false;
                for(Tracks.Group group:tracks.getGroups())
                    if(group.getType()==C.TRACK_TYPE_VIDEO && group.isSelected()
                            && group.isAdaptiveSupported()) nativeAdaptive=true;
            }
            // Errors during a pending switch are ignored because the switch replaces the player.
            // Falling behind the live window rebuilds from the live edge. A network error while
            // offline waits for a reconnect. Anything else goes to quality recovery.
            public void onPlayerError(PlaybackException e){ if(player!=created || pendingQuality>=0) return;
                if(e.errorCode==PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) queueReconnect(true);
                else if(networkError(e) && !deviceOnline()) queueReconnect(false);
                else recoverQuality(autoQuality.current(),unsupported(e)); }
        });
        created.addAnalyticsListener(new AnalyticsListener(){
            public void onVideoInputFormatChanged(EventTime eventTime, Format format,
                    DecoderReuseEvaluation evaluation){
                if(player!=created) return;
                // Uses the average bitrate when positive, otherwise the peak, which may be
                // Format.NO_VALUE.
                long reported=format.averageBitrate>0
                        ? format.averageBitrate : format.peakBitrate;
                autoQuality.bitrate(autoQuality.current(),reported);
                // Examples: height 2160 gives 4K, 1080 gives FHD, 720 gives HD, 480 gives SD, and
                // an unknown height (NO_VALUE) gives "".
                actualQuality=format.height>=2000 ? "4K"
                        : format.height>=1000 ? "FHD"
                        : format.height>=650 ? "HD"
                        : format.height>0 ? "SD" : "";
                renderQualities();
            }
        });
        // The seek runs before prepare so loading starts at the resume point. playWhenReady comes
        // from reconnect, so a paused user stays paused across rebuilds.
        MediaItem.Builder media=new MediaItem.Builder().setUri(stream); if(mimeType!=null) media.setMimeType(mimeType); player.setMediaItem(media.build());
        if(position>0) player.seekTo(position); player.prepare(); player.setPlayWhenReady(reconnect.playRequested()); }
    /**
     * The result is passed to AutoQuality.failed through recoverQuality, separating format
     * incompatibility from passing failures.
     */
    private boolean unsupported(PlaybackException e){
        // Decoder failures and unsupported containers or manifests.
        return e.errorCode==PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
            || e.errorCode==PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
            || e.errorCode==PlaybackException.ERROR_CODE_DECODING_FAILED
            || e.errorCode==PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
            || e.errorCode==PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
            || e.errorCode==PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
            || e.errorCode==PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED;
    }
    /**
     * Used only together with deviceOnline(): such errors while offline wait for a reconnect
     * instead of demoting the quality.
     */
    private static boolean networkError(PlaybackException error){
        return error.errorCode==PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                || error.errorCode==PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                || error.errorCode==PlaybackException.ERROR_CODE_TIMEOUT
                || error.errorCode==PlaybackException.ERROR_CODE_IO_UNSPECIFIED;
    }
    /**
     * No connectivity service counts as online and no active network as offline. Otherwise the
     * active network must have the INTERNET capability.
     */
    private boolean deviceOnline(){
        ConnectivityManager manager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        if(manager==null) return true;
        Network network=manager.getActiveNetwork(); if(network==null) return false;
        NetworkCapabilities capabilities=manager.getNetworkCapabilities(network);
        return capabilities!=null&&capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
    /**
     * True when the current player is still usable, letting a failed switch keep the running
     * stream.
     */
    private boolean canContinuePlayback(){
        return player!=null&&player.getPlayerError()==null&&
                (player.getPlaybackState()==Player.STATE_READY||
                 player.getPlaybackState()==Player.STATE_BUFFERING);
    }
    private void playbackError(){ playbackError(true); }
    /**
     * When allowed, and the user wants play with either no variants or a reconnect index
     * available, a reconnect is scheduled instead. Otherwise playback stops with the error text
     * and a visible Retry.
     */
    private void playbackError(boolean allowReconnect){
        if(allowReconnect&&reconnect.playRequested()&&
                (qualities.isEmpty()||autoQuality.reconnectIndex()>=0))
        { queueReconnect(false); return; }
        reconnect.cancelPending();
        release(); status.setText(t(allowManualLink?"Lien indisponible ou format non pris en charge. Réessaie ou ajoute un autre lien.":"Lien indisponible ou format non pris en charge. Réessaie ou choisis une autre qualité.", allowManualLink?"الرابط غير متاح أو الصيغة غير مدعومة. أعد المحاولة أو أضف رابطاً آخر.":"الرابط غير متاح أو الصيغة غير مدعومة. أعد المحاولة أو اختر جودة أخرى.")); retry.setVisibility(View.VISIBLE); surface.showController(); }
    /**
     * Does nothing unless in the foreground, local, wanting play and with a stream. recreate
     * releases the player and restarts from 0. Otherwise a healthy player is stopped and kept, and
     * an errored one is left as is. The schedule receives the resolver backoff deadline.
     */
    private void queueReconnect(boolean recreate){
        if(!foreground||cast.isRemote()||!reconnect.playRequested()||stream==null) return;
        if(recreate){ release(); position=0; }
        else if(player!=null&&player.getPlayerError()==null) player.stop();
        reconnect.schedule(SystemClock.elapsedRealtime(),resolverBackoffUntil);
        status.setText(t("Reconnexion automatique…","جارٍ إعادة الاتصال تلقائياً…"));
        retry.setVisibility(View.VISIBLE); if(!liveHint) surface.showController(); }
    /**
     * Live hides seek, skip and position UI. INVISIBLE keeps their layout space so the bar does
     * not shift.
     */
    private void configureLiveControls(boolean live){
        surface.setShowRewindButton(!live); surface.setShowFastForwardButton(!live);
        surface.setShowPreviousButton(!live); surface.setShowNextButton(!live);
        surface.setControllerAutoShow(!live); if(live) surface.hideController();
        for(int id:new int[]{androidx.media3.ui.R.id.exo_progress,
                androidx.media3.ui.R.id.exo_position,androidx.media3.ui.R.id.exo_duration}){
            View view=surface.findViewById(id);
            if(view!=null) view.setVisibility(live?View.INVISIBLE:View.VISIBLE);
        }
    }
    /**
     * Priority order: pending reconnect, then paused, then the player state. STATE_IDLE changes
     * nothing.
     */
    private void playbackStatus(int state){
        if(reconnect.pending()) status.setText(t("Reconnexion automatique…","جارٍ إعادة الاتصال تلقائياً…"));
        else if(!reconnect.playRequested()) status.setText(t("En pause","إيقاف مؤقت"));
        else if(state==Player.STATE_READY) status.setText(player.isCurrentMediaItemLive()||liveHint?t("● EN DIRECT","● مباشر"):t("Lecture","تشغيل"));
        else if(state==Player.STATE_BUFFERING) status.setText(t("Chargement…","جارٍ التحميل…"));
        else if(state==Player.STATE_ENDED) status.setText(t("Vidéo terminée","انتهى الفيديو")); }
    /**
     * Rebuilds every chip from scratch. The Auto chip shows the measured quality, else the current
     * variant's nominal label, and "Original" is shown as the localized word for source.
     */
    private void renderQualities(){
        if(qualityButtons==null) return; qualityButtons.removeAllViews();
        if(qualities.isEmpty()) return;
        int selected=autoQuality.current();
        String current=actualQuality.isEmpty()?(selected<0?"":qualities.get(selected).quality):actualQuality;
        qualityChip(t("Auto","تلقائي")+(autoQuality.automatic()&&!current.isEmpty()?" · "+(current.equals("Original")?t("Source","المصدر"):current):""),
                autoQuality.automatic(),()->{
                    // Choosing Auto rebuilds playback only when a reconnect was pending, no player
                    // exists or the player has failed. Otherwise the running stream stays and
                    // later ticks adapt it.
                    boolean wasPending=reconnect.pending(); reconnect.cancelPending();
                    autoQuality.mode(true);
                    renderQualities();
                    // Only rebuild playback when it is not already running cleanly.
                    if(wasPending || player==null || player.getPlayerError()!=null){
                        // selected was captured when the chips were rendered.
                        autoQuality.retry(selected);
                        if(selected>=0) changeQuality(selected);
                    }
                });
        // A pending variant shows " …". Tapping a variant clears the backoff and fixes manual
        // mode. If it is already current and healthy, any in-flight request is just cancelled;
        // otherwise it is switched to.
        for(int index=0;index<qualities.size();index++){ int quality=index; qualityChip(VideoQuality.label(qualities,index,arabic)+(pendingQuality==index?" …":""),!autoQuality.automatic()&&selected==index,()->{
            boolean wasPending=reconnect.pending(); reconnect.cancelPending();
            resolverFailures=0; resolverBackoffUntil=0; autoQuality.mode(false);
            autoQuality.retry(quality); renderQualities();
            if(!wasPending&&quality==autoQuality.current()&&player!=null&&player.getPlayerError()==null)
            { cancelQualityRequest(); renderQualities(); }
            else changeQuality(quality); surface.showController(); }); }
    }
    /**
     * Pill-shaped chip, 48dp tall with a 24dp radius, and labelled for accessibility with a
     * quality prefix.
     */
    private void qualityChip(String label,boolean active,Runnable action){
        TextView chip=text(label,16,active?BG:WHITE); chip.setGravity(Gravity.CENTER); chip.setTypeface(null,Typeface.BOLD);
        chip.setMinWidth(dp(52)); chip.setPadding(dp(14),0,dp(14),0); chip.setBackground(shape(active?BLUE:0xCC272C34,24));
        chip.setSelected(active); chip.setContentDescription(t("Qualité ","جودة ")+label); chip.setOnClickListener(x->action.run());
        LinearLayout.LayoutParams size=new LinearLayout.LayoutParams(WRAP_CONTENT,dp(48)); size.setMarginEnd(dp(8)); qualityButtons.addView(chip,size); }
    /**
     * Bumping the generation makes an already queued result stale, even when the worker ignores
     * the interrupt.
     */
    private void cancelQualityRequest(){ qualityGeneration++; pendingQuality=-1; if(resolver!=null){resolver.cancel(); resolver=null;} if(resolving!=null){resolving.cancel(true); resolving=null;} }
    /**
     * Out-of-range indexes and background calls are ignored. Any pending reconnect and earlier
     * request are cancelled first, so only one switch is ever in flight.
     */
    private void changeQuality(int index){
        if(!foreground||index<0||index>=qualities.size()) return; reconnect.cancelPending();
        cancelQualityRequest(); final int request=qualityGeneration; pendingQuality=index; renderQualities(); status.setText(t("Changement de qualité…","جارٍ تغيير الجودة…"));
        final QualityResolver current=resolver=new QualityResolver(); String resolveUrl=qualities.get(index).resolver;
        // The worker separates an unreachable resolver from every other failure; both leave url
        // null.
        resolving=qualityWorker.submit(()->{
            String url=null; boolean unreachable=false;
            try{ url=current.resolve(resolveUrl); }catch(QualityResolver.Unreachable e){ unreachable=true; }
            catch(Exception ignored){}
            final String resolved=url; final boolean networkFailed=unreachable;
            // Stale, background or post-destroy results are dropped.
            qualityHandler.post(()->{ if(request!=qualityGeneration||!foreground||isDestroyed()) return;
                pendingQuality=-1; resolver=null; resolving=null;
                if(resolved==null&&networkFailed){
                    // Resolver unreachable: keep the quality and reconnect later.
                    renderQualities();
                    if(canContinuePlayback()) playbackStatus(player.getPlaybackState());
                    else queueReconnect(false);
                    return;
                }
                if(resolved==null){
                    // The first and second consecutive failures go to recoverQuality. The third
                    // marks the variant failed and starts a 60 s backoff, keeping the current
                    // stream when it can continue.
                    if(++resolverFailures>=3){
                        autoQuality.failed(index,SystemClock.elapsedRealtime(),false);
                        resolverBackoffUntil=SystemClock.elapsedRealtime()+60000;
                        renderQualities(); if(canContinuePlayback()) playbackStatus(player.getPlaybackState());
                        else playbackError(); return;
                    }
                    recoverQuality(index,false); return;
                }
                // The position is read before release() overwrites it. Live streams restart at 0.
                resolverFailures=0; resolverBackoffUntil=0;
                boolean casting=cast.isRemote();
                long value=player==null?position:resumePosition(player);
                boolean live=liveHint||(player!=null&&player.isCurrentMediaItemLive());
                release(); stream=Uri.parse(resolved); mimeType=null; position=live?0:value;
                liveHint=live; actualQuality=""; nativeAdaptive=false;
                // While casting the new address goes to the remote side; otherwise local playback
                // starts. selected() is called after start() there.
                if(casting){
                    autoQuality.selected(index,SystemClock.elapsedRealtime());
                    cast.newVideo();
                } else {
                    start(); autoQuality.selected(index,SystemClock.elapsedRealtime());
                } renderQualities();
            });
        });
    }
    /**
     * Steps in order: stop if paused; ask AutoQuality for the next variant, keeping current
     * playback when the answer is the current variant and it still plays; otherwise try the next
     * fallback channel; finally show the error.
     */
    private void recoverQuality(int failed,boolean unsupported){
        if(!foreground||cast.isRemote()) return;
        if(!reconnect.playRequested()){
            status.setText(t("En pause","إيقاف مؤقت")); retry.setVisibility(View.VISIBLE);
            return;
        }
        int next=autoQuality.failed(failed,SystemClock.elapsedRealtime(),unsupported);
        renderQualities(); if(next>=0){
            if(next==autoQuality.current()&&canContinuePlayback()){
                playbackStatus(player.getPlaybackState());
                Toast.makeText(this,t("Cette qualité est indisponible. La lecture continue.","هذه الجودة غير متاحة. يستمر التشغيل."),Toast.LENGTH_SHORT).show();
            }else changeQuality(next); return;
        }
        // A fallback channel replaces the variant list and AutoQuality, keeps the auto/manual mode
        // and starts from its first source.
        FallbackChannels.Channel alternative=fallbackChannels.next(qualityChannel);
        if(alternative!=null){
            boolean preserveAuto=autoQuality.automatic();
            qualityChannel=alternative.id; channel=alternative.name; qualities=alternative.sources;
            autoQuality=new AutoQuality(qualities); autoQuality.mode(preserveAuto);
            if(channelLabel!=null){ channelLabel.setText(channel); channelLabel.setVisibility(View.VISIBLE); }
            renderQualities();
            Toast.makeText(this,t("Autre chaîne : ","قناة أخرى: ")+channel,Toast.LENGTH_SHORT).show();
            changeQuality(0); return;
        }
        // The reconnect is refused only for an unsupported format with no reconnect index.
        playbackError(!unsupported||autoQuality.reconnectIndex()>=0);
    }
    /**
     * Live or non-seekable items always resume from 0.
     */
    private long resumePosition(ExoPlayer value){
        return liveHint||value.isCurrentMediaItemLive()||!value.isCurrentMediaItemSeekable()
                ? 0 : value.getCurrentPosition();
    }
    /**
     * Saves the resume position before detaching the surface and releasing, then drops the meter
     * and the stall timer and lets the screen sleep.
     */
    private void release(){ if(player!=null){ ExoPlayer old=player; position=resumePosition(old); player=null; surface.setPlayer(null); old.release(); } throughput=null; stalledSince=-1; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    /**
     * Supplies CastController with the current video; null without a stream. A live progressive
     * stream with no MIME type and no .mp4, .webm or .mkv path is sent as MPEG-TS. For example,
     * /live/feed becomes video/mp2t, while /clip.mp4 gets no type.
     */
    private CastVideo castVideo(){ if(player!=null&&player.isCurrentMediaItemLive()) liveHint=true;
        if(stream==null) return null; String castType=mimeType;
        if(castType==null && liveHint && Util.inferContentTypeForUriAndMimeType(stream,null)==C.CONTENT_TYPE_OTHER
                && !String.valueOf(stream.getPath()).toLowerCase(Locale.ROOT).matches(".*\\.(mp4|webm|mkv)$"))
            castType=MimeTypes.VIDEO_MP2T;
        return new CastVideo(stream.toString(),title.isEmpty()?t("Lecture vidéo","تشغيل الفيديو"):title,castType,liveHint,player==null?position:player.getCurrentPosition()); }
    private ImageButton castIcon(){
        ImageButton v=new ImageButton(this); v.setImageResource(R.drawable.ic_cast); v.setPadding(dp(12),dp(12),dp(12),dp(12));
        v.setBackground(shape(0xDD17191E,14)); v.setContentDescription(t("Caster sur un téléviseur","البث على تلفاز"));
        v.setOnClickListener(x->cast.show()); return v; }
    /**
     * The local controller is disabled while remote, and the quality bar is hidden then or when
     * there are no variants.
     */
    private void showRemote(boolean active,String device,boolean paused,String text){
        if(remotePanel==null) return; remotePanel.setVisibility(active?View.VISIBLE:View.GONE); surface.setUseController(!active);
        topCast.setColorFilter(active?BLUE:WHITE); castButton.setColorFilter(active?BLUE:WHITE);
        if(qualityBar!=null) qualityBar.setVisibility(active||qualities.isEmpty()||!surface.isControllerFullyVisible()?View.GONE:View.VISIBLE);
        if(active){ remoteTitle.setText(device); remotePause.setText(t(paused?"Reprendre":"Pause",paused?"استئناف":"إيقاف مؤقت")); status.setText(text); retry.setVisibility(View.GONE); } }
    /**
     * Forwards permission results so CastController can finish its request.
     */
    @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] grants){ super.onRequestPermissionsResult(request,permissions,grants); cast.permissionResult(request,grants); }
    /**
     * foreground is set before start(), which returns early otherwise. Removing callbacks before
     * posting keeps a single adaptQuality chain.
     */
    @Override protected void onStart(){ super.onStart(); updates.start(uiLanguage); foreground=true; applyFullscreen(); cast.start(); start();
        qualityHandler.removeCallbacks(adaptQuality); qualityHandler.post(adaptQuality); }
    /**
     * foreground is cleared first so late posted results are dropped. release() stores the
     * position that the next onStart resumes from.
     */
    @Override protected void onStop(){ updates.stop(); foreground=false; reconnect.cancelPending(); cancelQualityRequest(); qualityHandler.removeCallbacksAndMessages(null); cast.stop(); release(); super.onStop(); }
    /**
     * shutdownNow interrupts any resolution still running, and all callbacks are removed so none
     * run after destruction.
     */
    @Override protected void onDestroy(){ updates.close(); reconnect.cancelPending(); cancelQualityRequest(); qualityWorker.shutdownNow(); qualityHandler.removeCallbacksAndMessages(null); cast.close(); release(); stream=null; qualities=Collections.emptyList(); super.onDestroy(); }
}
