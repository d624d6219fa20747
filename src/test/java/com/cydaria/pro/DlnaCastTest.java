/*
 * Drives the player activity end to end under Robolectric. It plays a local clip, casts it to a
 * DLNA renderer, pauses and resumes on the TV, and then stops casting. The last check is that the
 * phone carries on from the position the TV had reached.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertTrue;

import com.cydaria.pro.stubs.PlayerLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Casts to the stand-in TV that stubs/tv.sh starts (.ci/run does). */
@RunWith(RobolectricTestRunner.class)
public class DlnaCastTest {
    @Test
    public void castPauseResumeAndStopBackToThePhoneAtTheTvPosition() throws Exception {
        PlayerActivity activity = PlayerHarness.launch("stream_url", PlayerHarness.media("clip.ts"), "title", "Clip", "ui_language", "en");
        assertTrue(PlayerHarness.shows(activity, "Playing", 10_000));
        // Phone position when casting starts; the final check compares against it.
        long cast = PlayerHarness.player(activity).getCurrentPosition();
        assertTrue(PlayerLauncher.tap(activity, "Cast to a TV"));
        // The device list entry shows the renderer's name with a DLNA mark.
        assertTrue(PlayerHarness.shows(activity, "Stand-in TV · DLNA ✓", 10_000));
        assertTrue(PlayerLauncher.tap(activity, "Stand-in TV · DLNA ✓"));
        assertTrue(PlayerHarness.shows(activity, "Playing on TV", 10_000));
        assertTrue(PlayerLauncher.texts(activity).contains("Stand-in TV"));
        // While casting, the harness finds no local player.
        assertTrue(PlayerHarness.player(activity) == null);
        // Lets the TV play for 2.5 s so its position moves ahead of where casting began.
        PlayerLauncher.run(2_500);
        assertTrue(PlayerLauncher.tap(activity, "Pause"));
        assertTrue(PlayerHarness.shows(activity, "Paused", 5_000));
        assertTrue(PlayerLauncher.tap(activity, "Resume"));
        assertTrue(PlayerHarness.shows(activity, "Playing on TV", 5_000));
        assertTrue(PlayerLauncher.tap(activity, "Manage Cast"));
        // Gives the cast menu time to appear before its entry is tapped.
        PlayerLauncher.run(200);
        assertTrue(PlayerLauncher.tap(activity, "Stop casting · play on phone"));
        assertTrue(PlayerHarness.shows(activity, "Playing", 10_000));
        // The phone resumes at the TV's position: 2.5 s of TV playback must leave it at least 2 s
        // past the starting point, with the remaining half second as margin.
        assertTrue(PlayerHarness.player(activity).getCurrentPosition() >= cast + 2_000);
    }
}
