/*
 * Launches PlayerActivity with no extras and drives its add-link dialog. Empty text, a non-HTTP
 * scheme and text that is not a URL must each keep the dialog open with an error on the field. A
 * valid link padded with spaces must close the dialog and play the trimmed address.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.cydaria.pro.stubs.PlayerLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoLinkTest {
    @Test
    public void addLinkKeepsTheDialogForBadTextAndPlaysAValidLink() throws Exception {
        // With no extras at all, the activity shows its empty start screen.
        PlayerActivity activity = PlayerHarness.launch();
        assertTrue(PlayerLauncher.texts(activity).containsAll(java.util.List.of(
                "AT Player Pro", "Your videos. Your player.", "Add a video link to start.", "+  Add a link")));

        assertTrue(PlayerLauncher.tap(activity, "+  Add a link"));
        // Lets 100 ms pass so the dialog exists before getLatestDialog is read.
        PlayerLauncher.run(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog has its own window, so its field is searched for from that window's decor
        // view and not from the activity's.
        EditText input = (EditText) PlayerHarness.find(dialog.getWindow().getDecorView(), EditText.class, null);
        for (String text : new String[]{"", "ftp://127.0.0.1/clip.ts", "not a link"}) {
            input.setText(text);
            assertTrue(PlayerLauncher.tap(activity, "Play"));
            PlayerLauncher.run(100);
            assertTrue(dialog.isShowing());
            assertEquals("Enter a valid HTTP or HTTPS video link.", String.valueOf(input.getError()));
        }
        // The spaces must be trimmed, because the media item's URI is compared with the bare
        // address.
        input.setText("  " + PlayerHarness.media("clip.ts") + " ");
        assertTrue(PlayerLauncher.tap(activity, "Play"));
        PlayerLauncher.run(100);
        assertFalse(dialog.isShowing());
        assertTrue(PlayerHarness.shows(activity, "Playing", 10_000));
        assertEquals(PlayerHarness.media("clip.ts"), PlayerHarness.player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
    }
}
