/*
 * Wraps an upstream media3 DataSource for a live stream. read() passes upstream bytes through a
 * TsResync buffer. When the upstream ends or throws, reopen() closes it, waits the budget's delay
 * and opens the same DataSpec again. The Factory wraps every source its upstream factory creates.
 * open() resets the resync state and the end flag. close() can come from another thread and wakes
 * a waiting reopen through this object's monitor, which is why closed is volatile.
 */
package com.cydaria.pro;

import android.net.Uri;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.Map;

/**
 * Keeps a live progressive stream going: when the upstream ends or fails, the same address is
 * reopened within ReopenBudget, and TsResync drops the packets that the new connection replays,
 * so the player sees one unbroken stream. Once the budget refuses, the end or the failure goes to
 * the player.
 */
final class LiveStreamDataSource implements DataSource {
    static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstream;

        Factory(DataSource.Factory upstream) {
            this.upstream = upstream;
        }

        @NonNull
        @Override
        public DataSource createDataSource() {
            return new LiveStreamDataSource(upstream.createDataSource());
        }
    }

    private final DataSource upstream;
    /**
     * One budget lives across open() calls and is told of progress after each successful upstream
     * read.
     */
    private final ReopenBudget budget = new ReopenBudget();
    /**
     * Upstream reads land here in chunks of up to 16 KiB before resync decides what reaches the
     * player.
     */
    private final byte[] buffer = new byte[16 * 1024];
    /**
     * Replaced on each open() so bytes left from an earlier stream are not handed out.
     */
    private TsResync resync = new TsResync();
    private DataSpec spec;
    /**
     * Set once the upstream ended and the budget refused a reopen; read() then returns end of
     * input after the resync buffer drains.
     */
    private boolean ended;
    private volatile boolean closed;

    LiveStreamDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public void addTransferListener(@NonNull TransferListener listener) {
        upstream.addTransferListener(listener);
    }

    /** A live stream has no known length. */
    @Override
    public long open(@NonNull DataSpec dataSpec) throws IOException {
        spec = dataSpec;
        resync = new TsResync();
        ended = false;
        closed = false;
        upstream.open(dataSpec);
        // An unset length tells the player not to expect the stream to end at a known position.
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(@NonNull byte[] target, int offset, int length) throws IOException {
        if (length == 0) return 0;
        // Loops until resync has bytes to hand out, so a chunk resync drops entirely as replayed
        // just leads to another read.
        while (resync.available() == 0) {
            if (ended) return C.RESULT_END_OF_INPUT;
            int read;
            try {
                read = upstream.read(buffer, 0, buffer.length);
            } catch (IOException e) {
                // A failure is retried through reopen(); once the budget refuses, the original
                // exception reaches the player.
                if (!reopen()) throw e;
                continue;
            }
            if (read == C.RESULT_END_OF_INPUT) {
                // End of stream also tries a reopen; if it is refused, ended makes the next pass
                // return end of input.
                ended = !reopen();
                continue;
            }
            // Only a successful read counts as progress for the budget.
            budget.progress(SystemClock.elapsedRealtime());
            resync.write(buffer, 0, read);
        }
        return resync.read(target, offset, length);
    }

    /** Reopens after the budget's delay; false once the budget refuses. */
    private boolean reopen() throws IOException {
        // Each pass closes the upstream, sleeps out the delay and opens again; a failed open loops
        // back to ask the budget once more.
        while (!closed && budget.allow(SystemClock.elapsedRealtime())) {
            // The deadline is fixed before close(), so time spent closing counts toward the delay.
            long until = System.currentTimeMillis() + budget.delay();
            try {
                upstream.close();
            } catch (IOException ignored) {
            }
            synchronized (this) {
                try {
                    // wait() can return early on a spurious wakeup or on notifyAll, so the
                    // remaining time is recomputed each turn; close() sets closed under this same
                    // monitor, ending the wait at once.
                    for (long left = until - System.currentTimeMillis(); !closed && left > 0;
                         left = until - System.currentTimeMillis())
                        wait(left);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code further up still sees that the thread
                    // was interrupted.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            if (closed) break;
            try {
                upstream.open(spec);
            } catch (IOException e) {
                continue;
            }
            // Tells resync a new connection began, so packets the server replays are dropped.
            resync.reconnected();
            return true;
        }
        // A close during reopen surfaces as an interruption rather than as end of stream.
        if (closed) throw new InterruptedIOException("closed");
        return false;
    }

    @Nullable
    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @NonNull
    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    /** Ends a reopen that is waiting, then closes the upstream. */
    @Override
    public void close() throws IOException {
        synchronized (this) {
            closed = true;
            // Notifying under the monitor wakes a reopen() sleeping in wait(), so it stops instead
            // of reopening.
            notifyAll();
        }
        upstream.close();
    }
}
