/*
 * Re-frames an MPEG transport stream of 188-byte packets. write buffers raw bytes, process locks
 * onto the 0x47 sync byte, and whole packets go to an output buffer that read drains. The first
 * PID seen carrying a PCR becomes the clock reference, and the latest emitted PCR on it is
 * remembered. After reconnected, partial input is dropped and packets are discarded until the
 * stream is past that PCR, so data repeated by a reopen is not delivered twice. If no sync is
 * found within the first 256 KiB, passthrough forwards all bytes unchanged from then on.
 */
package com.cydaria.pro;

final class TsResync {
    static final int SIZE = 188;

    private final static int SYNC = 0x47;
    private final static long PCR_HZ = 27_000_000L;
    /**
     * Thirty seconds in 27 MHz PCR ticks, that is 810,000,000.
     */
    private final static long RESTART = PCR_HZ * 30;
    private final static long MAX_SKIP_BYTES = 16L * 1024 * 1024;
    private final static long GIVE_UP_SCAN = 256L * 1024;

    private byte[] in = new byte[65_536], out = new byte[65_536];
    private int inStart, inEnd, outStart, outEnd;
    private long scanned, skipped;
    private boolean synced, everSynced, skipping, passthrough;
    private long lastPcr = -1L, threshold = -1L;
    private int pcrPid = -1;

    int available() { return outEnd - outStart; }
    boolean skipping() { return skipping; }
    boolean passthrough() { return passthrough; }

    void write(byte[] source, int offset, int length) {
        if (length <= 0) return;
        if (passthrough) {
            append(source, offset, length);
            return;
        }
        ensureIn(length);
        System.arraycopy(source, offset, in, inEnd, length);
        inEnd += length;
        process();
    }

    int read(byte[] destination, int offset, int length) {
        int amount = Math.min(length, available());
        if (amount <= 0) return 0;
        System.arraycopy(out, outStart, destination, offset, amount);
        outStart += amount;
        // Draining fully rewinds both indices, so the next append writes from the front of the
        // buffer.
        if (outStart == outEnd) outStart = outEnd = 0;
        return amount;
    }

    void reconnected() {
        inStart = inEnd = 0;
        synced = false;
        // With no PCR seen there is nothing to compare against, so skipping stays off. Output
        // already queued is kept for read.
        if (passthrough || lastPcr < 0L) return;
        skipping = true;
        threshold = lastPcr;
        skipped = 0L;
    }

    private void process() {
        while (true) {
            if (!synced) {
                int link = -1;
                // A lock needs three sync bytes exactly one packet apart, so a single stray 0x47
                // in payload is not enough. The bound means at least 377 bytes must be available
                // from i.
                for (int i = inStart; i + 2 * SIZE < inEnd; i++) {
                    if (in[i] == SYNC && in[i + SIZE] == SYNC && in[i + 2 * SIZE] == SYNC) {
                        link = i;
                        break;
                    }
                }
                if (link < 0) {
                    if (!everSynced) {
                        // Before the first lock, all input is kept and searched again on each
                        // write until 256 KiB pile up.
                        if (inEnd - inStart >= GIVE_UP_SCAN) {
                            passthrough = true;
                            append(in, inStart, inEnd - inStart);
                            inStart = inEnd = 0;
                        }
                        return;
                    }
                    // Start positions in the last 376 bytes are untested because their third sync
                    // byte has not arrived, so only those bytes are kept.
                    int keep = Math.min(inEnd - inStart, 2 * SIZE);
                    int discard = inEnd - inStart - keep;
                    if (discard > 0) {
                        inStart += discard;
                        scanned += discard;
                    }
                    compact();
                    return;
                }
                scanned += link - inStart;
                inStart = link;
                synced = true;
                everSynced = true;
            }
            while (inEnd - inStart >= SIZE) {
                // A missing sync byte at a packet boundary drops the lock, and the outer loop
                // searches again starting at this byte.
                if (in[inStart] != SYNC) {
                    synced = false;
                    break;
                }
                packet(in, inStart);
                inStart += SIZE;
            }
            // Out of complete packets while still in sync; otherwise look for the next sync point.
            if (synced) break;
        }
        compact();
    }

    private void packet(byte[] data, int offset) {
        int pid = ((data[offset + 1] & 0x1F) << 8) | (data[offset + 2] & 0xFF);
        // Adaptation field control: bit 0x02 set means an adaptation field follows the 4-byte
        // header.
        int control = (data[offset + 3] >> 4) & 0x03;
        long pcr = -1L;
        if ((control & 0x02) != 0) {
            int field = data[offset + 4] & 0xFF;
            // The field length must cover the flags byte plus six PCR bytes, and 0x10 is the PCR
            // flag.
            if (field >= 7 && (data[offset + 5] & 0x10) != 0) {
                long base = ((data[offset + 6] & 0xFFL) << 25)
                        | ((data[offset + 7] & 0xFFL) << 17)
                        | ((data[offset + 8] & 0xFFL) << 9)
                        | ((data[offset + 9] & 0xFFL) << 1)
                        | ((data[offset + 10] & 0x80L) >> 7);
                // The 33-bit base times 300, plus the 9-bit extension, gives 27 MHz ticks. A base
                // of 90,000 with extension 0 yields 27,000,000, which is one second.
                pcr = base * 300 + (((data[offset + 10] & 0x01L) << 8) | (data[offset + 11] & 0xFFL));
            }
        }
        if (pcr >= 0L && pcrPid < 0) pcrPid = pid;
        boolean fromPcrPid = pcr >= 0L && pid == pcrPid;
        if (skipping) {
            skipped += SIZE;
            // Skipping ends at a PCR past the last delivered one, or at one more than 30 s behind
            // it (a restarted clock), or after 16 MiB. A PCR equal to the threshold is still
            // dropped, and the packet that ends skipping is emitted.
            boolean locked = skipped > MAX_SKIP_BYTES ||
                    (fromPcrPid && (pcr > threshold || threshold - pcr > RESTART));
            if (!locked) return;
            skipping = false;
        }
        // lastPcr follows only emitted packets, so dropped ones never move the next threshold.
        if (fromPcrPid) lastPcr = pcr;
        append(data, offset, SIZE);
    }

    private void append(byte[] source, int offset, int length) {
        // When the tail is full, the retained bytes slide to the front. If they still do not fit,
        // the buffer grows to double size or to the needed size, whichever is larger.
        if (outEnd + length > out.length) {
            int retained = outEnd - outStart;
            byte[] buffer = out;
            if (retained + length > buffer.length) {
                buffer = new byte[Math.max(buffer.length * 2, retained + length)];
                System.arraycopy(out, outStart, buffer, 0, retained);
                out = buffer;
            } else {
                System.arraycopy(buffer, outStart, buffer, 0, retained);
            }
            outStart = 0;
            outEnd = retained;
        }
        System.arraycopy(source, offset, out, outEnd, length);
        outEnd += length;
    }

    private void ensureIn(int length) {
        if (inEnd + length <= in.length) return;
        // Compacting first reuses space freed by consumed packets before allocating a larger
        // array.
        compact();
        if (inEnd + length <= in.length) return;
        byte[] buffer = new byte[Math.max(in.length * 2, inEnd + length)];
        System.arraycopy(in, 0, buffer, 0, inEnd);
        in = buffer;
    }

    private void compact() {
        if (inStart == 0) return;
        int size = inEnd - inStart;
        System.arraycopy(in, inStart, in, 0, size);
        inStart = 0;
        inEnd = size;
    }
}
