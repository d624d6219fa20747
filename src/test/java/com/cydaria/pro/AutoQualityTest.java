package com.cydaria.pro;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class AutoQualityTest {
    private static final List<VideoQuality> SOURCES = VideoQuality.valid(List.of(
            new VideoQuality("fhd", "FHD", "https://resolver.test/fhd"),
            new VideoQuality("sd", "SD", "https://resolver.test/sd"),
            new VideoQuality("hd", "HD", "https://resolver.test/hd")));

    /** Three one-second samples ending at end, at this many bits per second. */
    private static void samples(AutoQuality auto, long end, long bitsPerSecond) {
        for (long t = end - 2_000; t <= end; t += 1_000) auto.sample(t, 1_000, bitsPerSecond / 8, 100_000_000L);
    }

    @Test
    public void upgradesWithAMarginDowngradesOnBufferingAndBlocksTheTier() {
        AutoQuality auto = new AutoQuality(SOURCES);
        auto.mode(true);
        auto.selected(0, 0);
        assertEquals(-1, auto.tick(1_000, true, false, 9_000, true));
        assertEquals(-1, auto.tick(1_000, true, false, 9_000, false));
        samples(auto, 24_000, 5_500_000);
        // HD needs 4 Mbit/s: 5.5 is under the 40% margin, so no upgrade before 60 s of steady play.
        assertEquals(-1, auto.tick(25_000, true, false, 9_000, false));
        samples(auto, 26_000, 9_000_000);
        assertEquals(-1, auto.tick(26_000, true, false, 7_999, false));
        assertEquals(1, auto.tick(26_000, true, false, 9_000, false));

        // On probation, buffering downgrades after 5 s of selection and 3 s of buffering.
        auto.selected(1, 27_000);
        assertEquals(-1, auto.tick(30_000, true, true, 0, false));
        assertEquals(-1, auto.tick(32_999, true, true, 0, false));
        assertEquals(0, auto.tick(33_000, true, true, 0, false));

        // HD and FHD stay blocked for 180 s, whatever the bandwidth.
        auto.selected(0, 33_000);
        auto.tick(34_000, true, false, 20_000, false);
        samples(auto, 100_000, 50_000_000);
        assertEquals(-1, auto.tick(100_000, true, false, 20_000, false));
        samples(auto, 213_000, 50_000_000);
        assertEquals(1, auto.tick(213_000, true, false, 20_000, false));
    }

    @Test
    public void failuresReturnFromProbationAndUnsupportedBlocksForGood() {
        AutoQuality auto = new AutoQuality(SOURCES);
        auto.selected(0, 0);
        auto.selected(2, 1_000);
        assertEquals(0, auto.failed(2, 2_000, false));
        auto.selected(1, 40_000);
        // Past probation, the nearest lower index is taken.
        assertEquals(0, auto.failed(1, 80_000, true));
        assertEquals(0, auto.reconnectIndex());
        auto.retry(2);
        assertEquals(2, auto.failed(0, 81_000, false));
        // A timed block still allows a reconnect.
        assertEquals(0, auto.reconnectIndex());
        assertEquals(-1, auto.failed(2, 82_000, true));
        auto.failed(0, 83_000, true);
        assertEquals(-1, auto.reconnectIndex());
    }
}
