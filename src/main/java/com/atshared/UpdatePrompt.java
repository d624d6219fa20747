package com.atshared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Asks the download server whether a newer version of the app exists, and offers it. The server
 * answers <base><package>.json with {"version_code": int, "required": boolean} and serves the
 * package itself as <base><package>.apk. Any failure shows nothing.
 */
public final class UpdatePrompt {
    private final Activity activity;
    private final String base, packageName;
    private final long installed;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean suppressOptional, started;
    /** Bumped by stop(), so a check that was already under way shows nothing. */
    private int generation;
    private Future<?> check;
    private volatile HttpURLConnection connection;
    private AlertDialog dialog;

    public UpdatePrompt(Activity activity, String downloadBase, String packageName, long versionCode) {
        this.activity = activity;
        base = downloadBase;
        this.packageName = packageName;
        installed = versionCode;
    }

    /** With true, only required updates are shown. */
    public void suppressOptional(boolean value) {
        suppressOptional = value;
    }

    /** Checks off the main thread; a newer version is offered in fr, en or ar while started. */
    public void start(String language) {
        stop();
        started = true;
        int ticket = generation;
        check = worker.submit(() -> {
            JSONObject answer;
            try {
                answer = new JSONObject(fetch(base + packageName + ".json"));
            } catch (Exception e) {
                return;
            }
            long version = answer.optLong("version_code", -1L);
            boolean required = answer.optBoolean("required", false);
            if (version <= installed || !required && suppressOptional) return;
            main.post(() -> {
                if (started && ticket == generation && !activity.isFinishing()) show(language, required);
            });
        });
    }

    private String fetch(String address) throws IOException {
        HttpURLConnection current = (HttpURLConnection) new URL(address).openConnection();
        connection = current;
        try {
            current.setConnectTimeout(8000);
            current.setReadTimeout(12000);
            current.setUseCaches(false);
            current.setRequestProperty("Accept", "application/json");
            if (current.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("unavailable");
            try (InputStream input = current.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > 32768) throw new IOException("response");
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            current.disconnect();
            connection = null;
        }
    }

    /** A required update keeps its dialog open: it has no Later button and cannot be cancelled. */
    private void show(String language, boolean required) {
        boolean arabic = "ar".equals(language), english = "en".equals(language);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(arabic ? "تحديث متاح" : english ? "Update available" : "Mise à jour disponible")
                .setPositiveButton(arabic ? "تحديث" : english ? "Update" : "Mettre à jour", null)
                .setCancelable(!required);
        if (!required) builder.setNegativeButton(arabic ? "لاحقاً" : english ? "Later" : "Plus tard", null);
        AlertDialog shown = dialog = builder.create();
        shown.setOnShowListener(d -> shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(base + packageName + ".apk")));
            } catch (RuntimeException ignored) {
            }
            if (!required) shown.dismiss();
        }));
        shown.show();
    }

    /** Cancels a check in flight and dismisses the dialog. */
    public void stop() {
        started = false;
        generation++;
        if (check != null) check.cancel(true);
        check = null;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }

    public void close() {
        stop();
        worker.shutdownNow();
    }
}
