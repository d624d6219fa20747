/*
 * Drives UpdatePrompt against a version file served by the shared WebStandIn under
 * download/player/, with the app at version code 13. A required newer version must show a dialog
 * that has no "Later" button and cannot be cancelled; it stays up after "Update" opens the APK
 * address, until close dismisses it. An optional update with optional prompts suppressed, or a
 * file at the current version, must show no dialog.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.atshared.UpdatePrompt;
import com.cydaria.pro.stubs.PlayerLauncher;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {
    /**
     * Writes the version file as the package name plus .json in the folder behind the base URL,
     * then builds a prompt from that base URL, the package and current version 13.
     */
    private static UpdatePrompt serving(Activity activity, String json) throws Exception {
        PlayerHarness.web();
        Path file = PlayerHarness.folder.resolve("download/player/com.cydaria.pro.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
        return new UpdatePrompt(activity, "http://127.0.0.1:" + PlayerHarness.web.httpPort + "/download/player/", "com.cydaria.pro", 13L);
    }

    @Test
    public void aNewerRequiredVersionCannotBePutOff() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdatePrompt prompt = serving(activity, "{\"version_code\":14,\"required\":true}");
        prompt.start("en");
        assertTrue(PlayerHarness.shows(activity, "Update available", 10_000));
        assertFalse(PlayerLauncher.texts(activity).contains("Later"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        // Update must start an ACTION_VIEW for the .apk named after the package, next to the JSON
        // file.
        assertTrue(PlayerLauncher.tap(activity, "Update"));
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1:" + PlayerHarness.web.httpPort + "/download/player/com.cydaria.pro.apk", download.getDataString());
        PlayerLauncher.run(100);
        // After the download is opened, the required-update dialog must still be showing.
        assertTrue(dialog.isShowing());
        prompt.close();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void optionalAfterACheckOrSameVersionShowsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpdatePrompt prompt = serving(activity, "{\"version_code\":14,\"required\":false}");
        // Suppression is set before start, so the optional version 14 must not prompt.
        prompt.suppressOptional(true);
        prompt.start("en");
        PlayerLauncher.run(2_000);
        // The second prompt reads version 13, equal to the current one, so it must not prompt even
        // though required is true.
        prompt = serving(activity, "{\"version_code\":13,\"required\":true}");
        prompt.start("en");
        PlayerLauncher.run(2_000);
        // getLatestDialog stays null only if neither prompt opened any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
