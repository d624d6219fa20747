/*
 * Exercises fullscreen in the player activity under Robolectric. Entering it hides the title and
 * status texts, and the zoom and fit buttons switch the PlayerView's resize mode. The first Back
 * leaves fullscreen and the second finishes the activity.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.cydaria.pro.stubs.PlayerLauncher;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullscreenTest {
    @Test
    public void fullscreenHidesTheBarsBackLeavesItThenFinishesAndZoomFills() throws Exception {
        PlayerActivity activity = PlayerHarness.launch("stream_url", PlayerHarness.media("clip.ts"), "ui_language", "en");
        assertTrue(PlayerHarness.shows(activity, "Playing", 10_000));
        assertTrue(PlayerLauncher.tap(activity, "Fullscreen"));
        PlayerLauncher.run(100);
        List<String> texts = PlayerLauncher.texts(activity);
        // In fullscreen, neither the title nor the status text is among the visible texts, while
        // the exit control is present.
        assertFalse(texts.contains("Video playback"));
        assertFalse(texts.contains("Playing"));
        assertNotNull(PlayerHarness.find(activity.getWindow().getDecorView(), TextView.class, "Exit fullscreen"));

        // This is the PlayerView whose resize mode the zoom and fit buttons change.
        PlayerView surface = (PlayerView) PlayerHarness.find(activity.getWindow().getDecorView(), PlayerView.class, null);
        assertTrue(PlayerLauncher.tap(activity, "Zoom · fill screen"));
        // Zoom fills the screen, cropping the picture; Fit below shows the whole picture.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, surface.getResizeMode());
        assertTrue(PlayerLauncher.tap(activity, "Fit entire picture"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, surface.getResizeMode());

        // Back in fullscreen only leaves fullscreen, restoring the title, the status and the
        // Fullscreen button without finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        PlayerLauncher.run(100);
        assertTrue(PlayerLauncher.texts(activity).containsAll(List.of("Video playback", "Playing", "Fullscreen")));
        assertFalse(activity.isFinishing());
        // A second Back, outside fullscreen, finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
