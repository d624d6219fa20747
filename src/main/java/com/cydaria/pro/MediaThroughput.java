/*
 * Counts bytes from the first non-empty add; drain returns a Sample only after at least 2000 ms,
 * then restarts the window at now. Bitrate is bits per second: 500000 bytes over 2500 ms gives
 * 1600000.
 */
package com.cydaria.pro;

final class MediaThroughput{
    static final class Sample{
        final int elapsedMs;
        final long bytes;
        final long bitrate;

        Sample(long duration,long total){
            elapsedMs=(int)Math.min(Integer.MAX_VALUE,duration);
            bytes=total;
            bitrate=8000L*total/Math.max(1L,duration);
        }
    }

    private long started=-1L;
    private long bytes;

    synchronized void add(long now,int size){
        if(size<=0)
            return;
        if(started<0)
            started=now;
        bytes+=size;
    }

    synchronized Sample drain(long now){
        if(started<0||now-started<2000)
            return null;
        Sample sample=new Sample(now-started,bytes);
        started=now;
        bytes=0;
        return sample;
    }
}
