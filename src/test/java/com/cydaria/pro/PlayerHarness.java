package com.cydaria.pro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.cydaria.pro.stubs.PlayerLauncher;
import com.cydaria.pro.stubs.WebStandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * What the activity tests share: the web stand-in with two clips, and the launch as PlayerLauncher
 * does it.
 */
final class PlayerHarness {
    static WebStandIn web;
    static Path folder;
    private static javax.net.ssl.SSLSocketFactory trusted;

    /** clip.ts and hd.ts, 60 s each; HTTPS clients trust this stand-in. */
    static WebStandIn web() throws Exception {
        if (web == null) {
            folder = Files.createTempDirectory("videos");
            Files.write(folder.resolve("clip.ts"), WebStandIn.transportStream(0, WebStandIn.frames(60)));
            Files.write(folder.resolve("hd.ts"), WebStandIn.transportStream(0, WebStandIn.frames(60)));
            Path trust = folder.resolveSibling(folder.getFileName() + "-trust.p12");
            web = new WebStandIn(folder, 0, 0, trust, 5000);
            trusted = WebStandIn.clientContext(trust).getSocketFactory();
        }
        // Each sandbox has its own stand-in, while the JVM has one default factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        return web;
    }

    static String media(String name) throws Exception {
        return "http://127.0.0.1:" + web().httpPort + "/" + name;
    }

    static String resolver(String name) throws Exception {
        return "https://127.0.0.1:" + web().httpsPort + "/resolve/" + name;
    }

    /** Starts PlayerActivity with extras given as key, value pairs (String or Boolean). */
    static PlayerActivity launch(Object... extras) throws Exception {
        JSONObject values = new JSONObject();
        for (int i = 0; i < extras.length; i += 2) values.put((String) extras[i], extras[i + 1]);
        return PlayerLauncher.start(PlayerLauncher.intent(values.toString(), null, null)).get();
    }

    static boolean shows(Activity activity, String text, long ms) throws InterruptedException {
        return PlayerLauncher.runUntil(ms, () -> PlayerLauncher.texts(activity).contains(text));
    }

    static Player player(Activity activity) {
        return ((PlayerView) find(activity.getWindow().getDecorView(), PlayerView.class, null)).getPlayer();
    }

    /** The first view of this type, with this text when text is given, shown or not. */
    static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    private PlayerHarness() {
    }
}
