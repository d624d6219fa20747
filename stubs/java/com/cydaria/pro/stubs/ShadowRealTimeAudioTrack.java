/*
 * Stand-in for the phone's audio output: Robolectric's AudioTrack takes every written frame as
 * played at once, so the player's clock runs as fast as the stand-in decoders fill it. Here the
 * playback head moves at the track's sample rate while playing, and never past what was written,
 * as a speaker plays. Registered in src/test/resources/robolectric.properties.
 */
package com.cydaria.pro.stubs;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowRealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long played, updatedAt;
    private boolean playing;

    @Implementation
    protected int getPlaybackHeadPosition() {
        advance();
        return (int) played;
    }

    @Implementation
    protected void play() {
        super.play();
        advance();
        playing = true;
    }

    @Implementation
    protected void pause() {
        advance();
        playing = false;
    }

    @Implementation
    protected void flush() {
        super.flush();
        played = 0;
    }

    /** Moves the head by the time passed since the last look, up to the frames written. */
    private void advance() {
        long now = SystemClock.elapsedRealtime();
        if (playing) played = Math.min(super.getPlaybackHeadPosition(), played + (now - updatedAt) * track.getSampleRate() / 1000);
        updatedAt = now;
    }
}
