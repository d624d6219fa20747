/*
 * Caps stream reopens at eight within any sliding 60 s window. It spaces consecutive reopens with
 * a rising delay that returns to zero after 20 s of continuous data.
 */
package com.cydaria.pro;

final class ReopenBudget {
    static final int MAX_IN_WINDOW = 8;
    static final long WINDOW_MS = 60_000L, STEADY_MS = 20_000L;

    private final static long[] DELAYS = {0L, 300L, 800L, 1_500L, 2_500L, 4_000L};

    private final long[] reopenedAt = new long[MAX_IN_WINDOW];
    private int count;
    private long dataSince = -1L;
    private int streak;

    void progress(long now) {
        if (dataSince < 0L) dataSince = now;
        else if (now - dataSince >= STEADY_MS) streak = 0;
    }

    boolean allow(long now) {
        int kept = 0;
        for (int i = 0; i < count; i++)
            if (now - reopenedAt[i] < WINDOW_MS) reopenedAt[kept++] = reopenedAt[i];
        count = kept;
        if (count >= MAX_IN_WINDOW) return false;
        reopenedAt[count++] = now;
        // Restarts the steady-data timer, so progress must see 20 s after this reopen before the
        // streak clears.
        dataSince = -1L;
        return true;
    }

    long delay() {
        // Without a streak reset, successive calls return 0, 300, 800, 1500, 2500, then 4000
        // repeatedly.
        long value = DELAYS[Math.min(streak, DELAYS.length - 1)];
        streak++;
        return value;
    }
}
