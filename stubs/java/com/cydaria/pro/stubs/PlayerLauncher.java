/*
 * Stand-in for the phone's launcher: starts the real PlayerActivity under Robolectric with the
 * launch Intent given on the command line, lets it run in real time, and shows what the screen
 * shows. Not part of the default test run:
 *   mvn -q test -Dtest=PlayerLauncher -Dlaunch.extras='{"stream_url":"http://127.0.0.1:8000/clip.ts"}'
 * launch.extras: a JSON object whose string and boolean values become extras.
 * launch.data, launch.type: a VIEW intent's data URI and MIME type.
 * launch.seconds: how long it runs (10). launch.screenshot: the PNG written at the end.
 * launch.taps: "second:label;second:label", a tap at that second on the view or list item whose
 * text or description is label, as a person would tap it.
 * launch.text: "second:text;second:text", typed at that second into the text field shown then.
 * Each start is on a phone that is online and has audio decoders (StandInDecoders); the activity
 * tests start the activity through the same methods.
 */
package com.cydaria.pro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cydaria.pro.PlayerActivity;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerLauncher {
    /** The player renders every 10 ms of the clock; coarser steps would starve the audio output. */
    private static final long STEP_MS = 10;

    @Test
    public void launch() throws Exception {
        Intent intent = intent(System.getProperty("launch.extras", "{}"),
                System.getProperty("launch.data"), System.getProperty("launch.type"));
        long seconds = Long.parseLong(System.getProperty("launch.seconds", "10"));
        List<String> taps = timed("launch.taps"), typed = timed("launch.text");
        ActivityController<PlayerActivity> controller = start(intent);
        Activity activity = controller.get();
        Set<String> shown = new LinkedHashSet<>();
        String toast = null;
        for (long elapsed = 0; elapsed <= seconds * 1000; elapsed += STEP_MS) {
            for (String text : due(typed, elapsed))
                System.out.printf("[%5.1fs] type %s: %s%n", elapsed / 1000.0, text, type(activity, text) ? "done" : "not found");
            for (String label : due(taps, elapsed))
                System.out.printf("[%5.1fs] tap %s: %s%n", elapsed / 1000.0, label, tap(activity, label) ? "done" : "not found");
            Set<String> now = new LinkedHashSet<>(texts(activity));
            for (String text : now)
                if (!shown.contains(text)) System.out.printf("[%5.1fs] %s%n", elapsed / 1000.0, text);
            shown = now;
            String latest = ShadowToast.getTextOfLatestToast();
            if (latest != null && !latest.equals(toast)) System.out.printf("[%5.1fs] toast: %s%n", elapsed / 1000.0, toast = latest);
            run(STEP_MS);
        }
        System.out.println("Visible texts: " + texts(activity));
        String path = System.getProperty("launch.screenshot", "target/player.png");
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
        controller.pause().stop().destroy();
    }

    /** The "second:value" entries of a property, in order. */
    private static List<String> timed(String property) {
        List<String> entries = new ArrayList<>(List.of(System.getProperty(property, "").split(";")));
        entries.removeIf(String::isEmpty);
        return entries;
    }

    /** Removes and returns the values whose second has come. */
    private static List<String> due(List<String> entries, long elapsed) {
        List<String> values = new ArrayList<>();
        for (Iterator<String> it = entries.iterator(); it.hasNext(); ) {
            String[] entry = it.next().split(":", 2);
            if (Double.parseDouble(entry[0]) * 1000 > elapsed) continue;
            it.remove();
            values.add(entry[1]);
        }
        return values;
    }

    /** An intent for PlayerActivity; with data it is a VIEW intent. */
    public static Intent intent(String extras, String data, String type) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (data != null) intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(data), type);
        intent.setClassName("com.cydaria.pro", PlayerActivity.class.getName());
        JSONObject values = new JSONObject(extras);
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = values.get(key);
            if (value instanceof String) intent.putExtra(key, (String) value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
        }
        return intent;
    }

    /**
     * Creates, starts, resumes and shows the activity, as the phone does on launch, on a phone
     * whose active network reaches the internet and that has the stand-in audio decoders.
     */
    public static ActivityController<PlayerActivity> start(Intent intent) {
        StandInDecoders.register();
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network active = manager.getActiveNetwork();
        shadowOf(manager).setNetworkCapabilities(active, new NetworkCapabilities.Builder(manager.getNetworkCapabilities(active))
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build());
        return Robolectric.buildActivity(PlayerActivity.class, intent).create().start().resume().visible();
    }

    /** Lets real threads and the main looper run for ms of real time. */
    public static void run(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += STEP_MS) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        }
    }

    /** Runs until the condition holds, for at most ms; true when it held. */
    public static boolean runUntil(long ms, BooleanSupplier condition) throws InterruptedException {
        for (long done = 0; done < ms; done += STEP_MS) {
            if (condition.getAsBoolean()) return true;
            run(STEP_MS);
        }
        return condition.getAsBoolean();
    }

    /** The texts shown in the dialogs, newest first, then in the activity, with input errors. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View root : roots(activity)) collect(root, texts);
        return texts;
    }

    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) texts.add(text.getText().toString());
            if (text.getError() != null) texts.add(text.getError().toString());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Taps the first shown view whose text or description is label, dialogs first. */
    public static boolean tap(Activity activity, String label) {
        View view = first(activity, candidate -> candidate instanceof TextView && label.equals(((TextView) candidate).getText().toString())
                || label.equals(String.valueOf(candidate.getContentDescription())));
        if (view == null) return false;
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            return list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        return view.performClick();
    }

    /** Types text into the first shown text field, dialogs first, as a person would. */
    public static boolean type(Activity activity, String text) {
        EditText field = (EditText) first(activity, candidate -> candidate instanceof EditText);
        if (field == null) return false;
        field.requestFocus();
        field.setText(text);
        field.setSelection(text.length());
        return true;
    }

    /** The first shown view that matches, dialogs first. */
    private static View first(Activity activity, Predicate<View> match) {
        for (View root : roots(activity)) {
            View found = find(root, match);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, Predicate<View> match) {
        if (!view.isShown()) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }
}
