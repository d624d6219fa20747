/*
 * Unit-tests the rules behind live playback with no activity. TsResync realigns a transport stream
 * on packet boundaries and, after a reconnect, skips data that is sent again. ReopenBudget spaces
 * out reopens and caps how many may happen within a minute, and LiveCatchUp maps buffered
 * milliseconds to a playback speed. Streams come from WebStandIn.transportStream, built from a
 * start frame and a frame count, so the byte ranges here are counted in packets.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydaria.pro.stubs.WebStandIn;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class LiveRulesTest {
    /**
     * Reads everything TsResync holds in one call, and fails if read returns fewer bytes than
     * available reported.
     */
    private static byte[] drain(TsResync resync) {
        byte[] out = new byte[resync.available()];
        assertEquals(out.length, resync.read(out, 0, out.length));
        return out;
    }

    @Test
    public void tsResyncRealignsAndSkipsWhatAReconnectReplays() {
        byte[] stream = WebStandIn.transportStream(0, 12);
        TsResync resync = new TsResync();
        // Garbage before the first packet is dropped; writes cut mid-packet still give whole packets.
        resync.write(new byte[]{1, 2, 3, 0x47, 9}, 0, 5);
        // 1 000 is not a whole number of packets, so this write ends mid-packet and the next one,
        // 3 760 − 1 000 = 2 760 bytes, completes the first 20 packets.
        resync.write(stream, 0, 1000);
        resync.write(stream, 1000, 188 * 20 - 1000);
        // After a lost alignment the next three-packet sync point is found again.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(drain(resync));
        // Two stray bytes between packet 20 and the rest break the alignment, and the final
        // comparison expects the whole stream back with only those bytes removed.
        resync.write(new byte[]{5, 5}, 0, 2);
        resync.write(stream, 188 * 20, stream.length - 188 * 20);
        out.writeBytes(drain(resync));
        assertArrayEquals(stream, out.toByteArray());

        // The replayed frames 6 to 11 are dropped until the clock passes the last one delivered,
        // so frame 12's tables, ahead of its clock, go too.
        resync.reconnected();
        // reconnected() must switch to skipping before any replayed byte arrives.
        assertTrue(resync.skipping());
        byte[] replay = WebStandIn.transportStream(6, 10);
        resync.write(replay, 0, replay.length);
        assertFalse(resync.skipping());
        byte[] fresh = WebStandIn.transportStream(12, 4);
        // fresh encodes frames 12 to 15 on their own, so once its first two packets are removed it
        // must match exactly what came out of the replay.
        assertArrayEquals(Arrays.copyOfRange(fresh, 2 * TsResync.SIZE, fresh.length), drain(resync));

        // A clock more than 30 s behind is a restart of the source, delivered from its first clock.
        byte[] later = WebStandIn.transportStream(WebStandIn.frames(40), 8);
        // later starts 40 s of frames in, which moves the last delivered clock far past the start
        // of stream.
        resync.write(later, 0, later.length);
        drain(resync);
        resync.reconnected();
        // Frame 0 is now more than 30 s behind, so this write counts as a restart and not a
        // replay, and everything after its first two packets must come through.
        resync.write(stream, 0, stream.length);
        assertArrayEquals(Arrays.copyOfRange(stream, 2 * TsResync.SIZE, stream.length), drain(resync));
    }

    @Test
    public void tsResyncPassesOtherDataThroughAfterItsScan() {
        TsResync resync = new TsResync();
        byte[] data = new byte[256 * 1024];
        Arrays.fill(data, (byte) 7);
        // The buffer is one byte short of 256 KiB and contains no sync point, so nothing is
        // released while the scan goes on.
        resync.write(data, 0, data.length - 1);
        assertEquals(0, resync.available());
        // Byte 262 144 ends the scan, passthrough turns on, and the held bytes become readable.
        resync.write(data, 0, 1);
        assertTrue(resync.passthrough());
        resync.write(new byte[]{1, 2}, 0, 2);
        // Later writes are then added unchanged, giving 262 144 + 2 bytes.
        assertEquals(data.length + 2, resync.available());
    }

    @Test
    public void reopenBudgetDelaysAndLimits() {
        // Eight opens one second apart must all be allowed, with delay() going 0, 300, 800, 1 500,
        // 2 500 and then staying at 4 000 ms.
        ReopenBudget budget = new ReopenBudget();
        long[] delays = new long[8];
        for (int i = 0; i < 8; i++) {
            assertTrue(budget.allow(i * 1_000L));
            delays[i] = budget.delay();
        }
        assertArrayEquals(new long[]{0, 300, 800, 1_500, 2_500, 4_000, 4_000, 4_000}, delays);
        // The first of the eight opens was at 0 ms, so a ninth before 60 000 ms is refused and one
        // at 60 000 ms is allowed.
        assertFalse(budget.allow(59_999));
        assertTrue(budget.allow(60_000));
        // After progress at 61 000, progress up to 80 999 (19 999 ms later) leaves the delay at
        // its cap, while progress at 81 000 (20 000 ms) resets it to 0.
        budget.progress(61_000);
        budget.progress(80_999);
        assertEquals(4_000, budget.delay());
        budget.progress(81_000);
        assertEquals(0, budget.delay());
    }

    @Test
    public void liveCatchUpSlowsWhenShortAndSpeedsWhenLong() {
        // Expected speeds: below 6 000 ms of buffer playback slows (0.94 at 1 999, 0.97 at 3 000,
        // 0.99 at 5 999); from 6 000 to 10 000 it stays at 1; above 10 000 it speeds up, reaching
        // 1.03 at 15 000.
        assertEquals(0.94f, LiveCatchUp.speed(1_999), 0f);
        assertEquals(0.97f, LiveCatchUp.speed(3_000), 0f);
        assertEquals(0.99f, LiveCatchUp.speed(5_999), 0f);
        assertEquals(1f, LiveCatchUp.speed(6_000), 0f);
        assertEquals(1f, LiveCatchUp.speed(10_000), 0f);
        assertEquals(1.01f, LiveCatchUp.speed(10_001), 0f);
        assertEquals(1.03f, LiveCatchUp.speed(15_000), 0f);
    }
}
