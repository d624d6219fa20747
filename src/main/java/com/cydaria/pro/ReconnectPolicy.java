/*
 * Decides when a dropped stream should be reopened. schedule arms one retry with a growing delay,
 * and takeRetry consumes it once the time has come and the caller's conditions allow.
 * observePlayback puts the delay ladder back on its first step after steady playback.
 */
package com.cydaria.pro;

final class ReconnectPolicy {
    private final static long[] DELAYS = {2_000L, 5_000L, 10_000L, 30_000L};
    private final static long STABLE_RESET_MS = 30_000L;

    private boolean playRequested = true;
    private int attempts;
    private long retryAt = -1L;
    private long stableSince = -1L;

    boolean playRequested() { return playRequested; }
    boolean pending() { return retryAt >= 0L; }

    void reset() {
        playRequested = true;
        attempts = 0;
        cancelPending();
    }

    void requestPlay(boolean play) {
        playRequested = play;
        if (!play) cancelPending();
    }

    void cancelPending() {
        retryAt = -1L;
        stableSince = -1L;
    }

    void observePlayback(long now, boolean playing) {
        if (!playRequested || !playing || pending()) {
            stableSince = -1L;
            return;
        }
        if (stableSince < 0L) stableSince = now;
        // Only 30 s of unbroken playback resets attempts, because any stopped, paused or pending
        // observation clears stableSince.
        if (now - stableSince >= STABLE_RESET_MS) attempts = 0;
    }

    void schedule(long now, long backoffUntil) {
        if (!playRequested || pending()) return;
        // The index stops at the last step, so from the fourth call on the wait is 30 s. For
        // example, with attempts 0, now 1000 and backoffUntil 0, retryAt becomes 3000.
        retryAt = Math.max(now + DELAYS[Math.min(attempts, DELAYS.length - 1)], backoffUntil);
        if (attempts < DELAYS.length) attempts++;
        stableSince = -1L;
    }

    boolean takeRetry(long now, boolean foreground, boolean remote, boolean resolving) {
        if (!playRequested || !foreground || remote || resolving || !pending() || now < retryAt) return false;
        // Clearing retryAt makes each scheduled retry fire once and lets schedule arm the next
        // one.
        retryAt = -1L;
        return true;
    }
}
