/*
 * Traces MediaThroughput: add records a time and a byte count, and drain returns a Sample only
 * when two seconds have passed since the window opened, otherwise null.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MediaThroughputTest {
    @Test
    public void samplesComeEveryTwoSecondsFromTheFirstCountedBytes() {
        MediaThroughput meter = new MediaThroughput();
        assertNull(meter.drain(10_000));
        // Zero bytes at 1 000 ms do not open the window; it opens with the bytes at 2 000 ms, so
        // the first sample comes at 4 000.
        meter.add(1_000, 0);
        meter.add(2_000, 300_000);
        meter.add(3_000, 200_000);
        assertNull(meter.drain(3_999));
        MediaThroughput.Sample sample = meter.drain(4_000);
        assertEquals(2_000, sample.elapsedMs);
        assertEquals(500_000, sample.bytes);
        // 500 000 bytes × 8 bits over 2 s gives 2 000 000 bits per second, and the next window
        // runs from 4 000 to 6 000 with no bytes.
        assertEquals(2_000_000, sample.bitrate);
        assertNull(meter.drain(5_999));
        assertEquals(0, meter.drain(6_000).bytes);
    }
}
