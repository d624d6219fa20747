/*
 * Decides when to move playback between the quality sources in the list it was built with. Callers
 * report selections, resumes, download samples, measured bitrates and failures, then poll tick
 * with playback state; tick returns an index to switch to, or -1 for no change. Samples feed a
 * smoothed bandwidth estimate that tick compares with each source's needed bitrate, stepping down
 * on sustained buffering or a shortfall and up after long stable playback. Step-downs and failures
 * set per-index block times that keep sources out of every choice until they expire or retry
 * clears them.
 */
package com.cydaria.pro;

import java.util.List;

final class AutoQuality {
    private final List<VideoQuality> sources;
    /**
     * Time in ms before each index may be chosen again; Long.MAX_VALUE marks it permanently out,
     * which reconnectIndex also checks.
     */
    private final long[] blockedUntil;
    /**
     * Measured bitrates per index; 0 means none, so need falls back to VideoQuality.expected.
     */
    private final long[] bitrates;
    private int current = -1;
    private boolean automatic;
    private long bandwidth;
    private int samples;
    private long selectedAt;
    /**
     * These three timers use -1 for not running.
     */
    private long stableSince = -1L;
    private long bufferingSince = -1L;
    private long lastSample = -1L;
    private int previous = -1;
    /**
     * End of the 30-second window after moving to a higher rank, during which buffering grace
     * shrinks to 5 s and a failure returns to previous.
     */
    private long probationUntil;

    AutoQuality(List<VideoQuality> sources) {
        this.sources = sources;
        blockedUntil = new long[sources.size()];
        bitrates = new long[sources.size()];
    }

    int current() {
        return current;
    }

    boolean automatic() {
        return automatic;
    }

    void mode(boolean enabled) {
        automatic = enabled;
        stableSince = -1L;
        bufferingSince = -1L;
    }

    void selected(int index, long now) {
        int old = current;
        current = index;
        selectedAt = now;
        stableSince = -1L;
        bufferingSince = -1L;
        samples = 0;
        bandwidth = 0L;
        lastSample = -1L;
        previous = old;
        // Probation starts only when moving from a valid index to a higher rank, e.g. selecting at
        // 100000 gives probationUntil 130000.
        probationUntil = old >= 0 && rank(index) > rank(old) ? now + 30000L : 0L;
    }

    /**
     * Same reset as selected, but current and previous are kept and probation ends.
     */
    void resumed(long now) {
        selectedAt = now;
        stableSince = -1L;
        bufferingSince = -1L;
        samples = 0;
        lastSample = -1L;
        bandwidth = 0L;
        probationUntil = 0L;
    }

    void sample(long now, int responseMs, long bytes, long currentBitrate) {
        // Drops samples too short or small to measure, and any taken before a positive current
        // bitrate is known.
        if (responseMs < 100 || bytes < 16384L || currentBitrate <= 0L) {
            return;
        }
        // Bits per second: 65536 bytes in 500 ms gives 8000 * 65536 / 500 = 1,048,576. Not capped
        // at the playing bitrate: an upgrade needs an estimate above what the current stream plays
        // at.
        long observed = 8000L * bytes / responseMs;
        // The first sample replaces the estimate; later ones weigh 1:3 against it, e.g. 800000
        // then 1200000 gives (2400000 + 1200000) / 4 = 900000.
        bandwidth = samples == 0 ? observed : (bandwidth * 3L + observed) / 4L;
        samples++;
        lastSample = now;
    }

    void bitrate(int index, long bitsPerSecond) {
        if (index >= 0 && index < bitrates.length && bitsPerSecond > 0L) {
            bitrates[index] = bitsPerSecond;
        }
    }

    private int rank(int index) {
        // A negative index ranks 4, and higher never picks rank 4 or above.
        return index < 0 ? 4 : VideoQuality.rank(sources.get(index).quality);
    }

    private long need(int index) {
        return bitrates[index] > 0L ? bitrates[index] : VideoQuality.expected(sources.get(index).quality);
    }

    private boolean available(int index, long now) {
        return index >= 0 && index < sources.size() && blockedUntil[index] <= now;
    }

    private int lower(long now) {
        for (int i = current - 1; i >= 0; i--) {
            if (rank(i) < rank(current) && available(i, now)) {
                return i;
            }
        }
        return -1;
    }

    private int higher(long now) {
        for (int i = current + 1; i < sources.size(); i++) {
            if (rank(i) > rank(current) && rank(i) < 4 && available(i, now)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Blocks the current rank and every higher rank for 180 s; max keeps longer blocks, including
     * permanent ones.
     */
    private void blockTier(long now) {
        int blocked = rank(current);
        for (int i = 0; i < sources.size(); i++) {
            if (rank(i) >= blocked) {
                blockedUntil[i] = Math.max(blockedUntil[i], now + 180000L);
            }
        }
    }

    int tick(long now, boolean playing, boolean buffering, long bufferedMs, boolean adaptive) {
        if (!automatic || current < 0 || !playing) {
            stableSince = -1L;
            bufferingSince = -1L;
            return -1;
        }
        if (adaptive) {
            stableSince = -1L;
            bufferingSince = -1L;
            return -1;
        }
        if (buffering) {
            stableSince = -1L;
            if (bufferingSince < 0L) {
                bufferingSince = now;
            }
            // Steps down only after 3 s of continuous buffering and 12 s since selection, or 5 s
            // during probation.
            long probationGrace = probationUntil > now ? 5000L : 12000L;
            if (now - selectedAt < probationGrace || now - bufferingSince < 3000L) {
                return -1;
            }
            int lower = lower(now);
            if (lower >= 0) {
                blockTier(now);
                return lower;
            }
            return -1;
        }
        bufferingSince = -1L;
        if (stableSince < 0L) {
            stableSince = now;
        }
        // Samples older than 15 s are stale; a shortfall step-down needs two fresh samples, under
        // 2 s buffered and bandwidth below 85% of the current need.
        boolean fresh = lastSample >= 0L && now - lastSample < 15000L;
        if (fresh && samples >= 2 && bufferedMs < 2000L
                && bandwidth < need(current) * 0.85D
                && now - selectedAt >= 12000L) {
            int lower = lower(now);
            if (lower >= 0) {
                blockTier(now);
                return lower;
            }
        }
        int target = higher(now);
        if (target < 0 || now - selectedAt < 25000L
                || now - stableSince < 20000L || bufferedMs < 8000L
                || samples < 3 || !fresh) {
            return -1;
        }
        // With 40% headroom the switch is immediate, e.g. need 2000000 requires 2800000; otherwise
        // it waits for 60 s stable, 12 s buffered and bandwidth covering 90% of the current need.
        if (bandwidth >= need(target) * 1.4D) {
            return target;
        }
        return now - stableSince >= 60000L && bufferedMs >= 12000L
                && bandwidth >= need(current) * 0.9D
                ? target : -1;
    }

    int failed(int index, long now, boolean unsupported) {
        if (index < 0 || index >= sources.size()) {
            return -1;
        }
        // Unsupported blocks the index and every equal or higher rank for good; any other failure
        // blocks only this index for 180 s.
        blockedUntil[index] = unsupported ? Long.MAX_VALUE : now + 180000L;
        if (unsupported) {
            for (int i = 0; i < sources.size(); i++) {
                if (rank(i) >= rank(index)) {
                    blockedUntil[i] = Long.MAX_VALUE;
                }
            }
        }
        // Fallback order: previous during probation, then the nearest lower available index, then
        // the first available other index.
        if (current == index && probationUntil > now && available(previous, now)) {
            return previous;
        }
        for (int i = index - 1; i >= 0; i--) {
            if (available(i, now)) {
                return i;
            }
        }
        for (int i = 0; i < sources.size(); i++) {
            if (i != index && available(i, now)) {
                return i;
            }
        }
        return -1;
    }

    void retry(int index) {
        if (index >= 0 && index < blockedUntil.length) {
            blockedUntil[index] = 0L;
        }
    }

    /**
     * Temporary blocks are ignored here; only permanent ones skip an index, current first, then
     * the lowest index.
     */
    int reconnectIndex() {
        if (current >= 0 && blockedUntil[current] != Long.MAX_VALUE) {
            return current;
        }
        for (int i = 0; i < blockedUntil.length; i++) {
            if (blockedUntil[i] != Long.MAX_VALUE) {
                return i;
            }
        }
        return -1;
    }
}
