/*
 * Launches PlayerActivity through PlayerHarness with intent extras and checks what the screen then
 * shows. It covers English and Arabic texts, a right-to-left layout for Arabic, the error for a
 * link that is not HTTP or HTTPS, and the close-only message when there is neither a stream nor a
 * manual link. Each test reads the activity's texts through PlayerLauncher.texts, so a change to a
 * visible string in the activity must be mirrored here.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cydaria.pro.stubs.PlayerLauncher;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchIntentTest {
    @Test
    public void streamUrlPlaysWithItsTitle() throws Exception {
        // Extras are given as key, value pairs, and media points at the local HTTP server that
        // PlayerHarness starts on first use.
        PlayerActivity activity = PlayerHarness.launch("stream_url", PlayerHarness.media("clip.ts"), "title", "Match", "ui_language", "en");
        // Polls for up to 10 000 ms until the playing status appears.
        assertTrue(PlayerHarness.shows(activity, "Playing", 10_000));
        assertTrue(PlayerLauncher.texts(activity).containsAll(List.of("Video playback", "Match", "Fullscreen")));
    }

    @Test
    public void arabicIsRightToLeft() throws Exception {
        PlayerActivity activity = PlayerHarness.launch("stream_url", PlayerHarness.media("clip.ts"), "ui_language", "ar");
        assertTrue(PlayerHarness.shows(activity, "تشغيل", 10_000));
        assertTrue(PlayerLauncher.texts(activity).contains("تشغيل الفيديو"));
        // The first child of the content frame is the activity's own root view, and the Arabic
        // locale must turn its direction to RTL.
        View root = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(View.LAYOUT_DIRECTION_RTL, root.getLayoutDirection());
    }

    @Test
    public void aRejectedLinkSaysSo() throws Exception {
        // A file URL is a scheme other than HTTP or HTTPS, so the rejection text is expected right
        // after launch with no polling.
        PlayerActivity activity = PlayerHarness.launch("stream_url", "file:///sdcard/clip.ts", "ui_language", "en");
        assertTrue(PlayerLauncher.texts(activity).contains("Invalid link. Add an HTTP or HTTPS video address."));
    }

    @Test
    public void noManualLinkAndNoStreamLeavesOnlyClose() throws Exception {
        // With manual links disallowed and no stream_url, the add-link button must not appear.
        PlayerActivity activity = PlayerHarness.launch("allow_manual_link", false, "ui_language", "en");
        List<String> texts = PlayerLauncher.texts(activity);
        assertTrue(texts.contains("Video unavailable. Close the player and try again."));
        assertFalse(texts.contains("+  Add a link"));
    }
}
