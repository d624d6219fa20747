/*
 * Covers reconnecting in two ways. A PlayerActivity launched against a stopped server must show
 * the reconnecting state and then resume once a server comes back on the same port.
 * ReconnectPolicy is stepped with explicit times to check its growing delays, a retry time the
 * caller passes in, the reset after steady playback, and that nothing is scheduled when play is
 * not requested.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydaria.pro.stubs.PlayerLauncher;
import com.cydaria.pro.stubs.WebStandIn;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    @Test
    public void aDroppedServerReconnectsWhenItComesBack() throws Exception {
        PlayerHarness.web();
        // This second WebStandIn is started only to obtain a free port, then stopped so that the
        // launch finds nothing listening there.
        WebStandIn server = new WebStandIn(PlayerHarness.folder, 0, 0, Files.createTempFile("trust", ".p12"), 5000);
        int port = server.httpPort;
        server.stop();
        PlayerActivity activity = PlayerHarness.launch("stream_url", "http://127.0.0.1:" + port + "/clip.ts", "ui_language", "en");
        assertTrue(PlayerHarness.shows(activity, "Reconnecting automatically…", 10_000));
        assertTrue(PlayerLauncher.texts(activity).contains("Retry"));
        // Restarted on the saved port with a fresh trust file, where the activity's retries must
        // find it within 15 s.
        server = new WebStandIn(PlayerHarness.folder, port, 0, Files.createTempFile("trust", ".p12"), 5000);
        try {
            assertTrue(PlayerHarness.shows(activity, "Playing", 15_000));
        } finally {
            server.stop();
        }
    }

    @Test
    public void delaysGrowThenResetAfterSteadyPlayback() {
        ReconnectPolicy policy = new ReconnectPolicy();
        long now = 0;
        for (long delay : new long[]{2_000, 5_000, 10_000, 30_000, 30_000}) {
            // Scheduling twice before a retry is taken must not advance the delay twice, so each
            // round expects the next step of 2, 5, 10, 30 and then again 30 s.
            policy.schedule(now, 0);
            policy.schedule(now, 0);
            // takeRetry refuses 1 ms early, and at the due time refuses while its second argument
            // is false, so both the time and that flag must hold.
            assertFalse(policy.takeRetry(now + delay - 1, true, false, false));
            assertFalse(policy.takeRetry(now + delay, false, false, false));
            assertTrue(policy.takeRetry(now + delay, true, false, false));
            now += delay;
        }
        // A non-zero second argument sets a retry time 60 s ahead that replaces the 30 s step, so
        // 30 s later is still too early.
        policy.schedule(now, now + 60_000);
        assertFalse(policy.takeRetry(now + 30_000, true, false, false));
        assertTrue(policy.takeRetry(now + 60_000, true, false, false));
        now += 60_000;
        // Playback seen for 29 999 ms does not reset the delay, so a retry 2 s later is not yet
        // due.
        policy.observePlayback(now, true);
        policy.observePlayback(now + 29_999, true);
        policy.schedule(now + 29_999, 0);
        assertEquals(false, policy.takeRetry(now + 29_999 + 2_000, true, false, false));
        policy.cancelPending();
        // Playback seen for exactly 30 000 ms resets the delay, and the next retry is due 2 s
        // after scheduling.
        policy.observePlayback(now, true);
        policy.observePlayback(now + 30_000, true);
        policy.schedule(now + 30_000, 0);
        assertTrue(policy.takeRetry(now + 32_000, true, false, false));
        // With play not requested, schedule must leave nothing pending.
        policy.requestPlay(false);
        policy.schedule(now, 0);
        assertFalse(policy.pending());
    }
}
