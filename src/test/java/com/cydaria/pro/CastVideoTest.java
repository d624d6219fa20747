/*
 * Unit tests for CastVideo: how contentType() chooses between a supplied type and the address, and
 * how the constructor normalises address, title and start position.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class CastVideoTest {
    @Test
    public void anAcceptedSuppliedTypeWinsElseTheAddressDecides() {
        // A supplied video type wins over a .ts address and comes back lower-cased, without its
        // parameters.
        assertEquals("video/mp4", CastVideo.contentType("http://h/live.ts", "VIDEO/MP4; codecs=avc1"));
        assertEquals("application/x-mpegURL", CastVideo.contentType("http://h/a.ts", "application/vnd.apple.mpegurl"));
        // A wildcard supplied type is ignored, so the extension decides, matched whatever its
        // case.
        assertEquals("application/x-mpegURL", CastVideo.contentType("http://h/Index.M3U8", "video/*"));
        // An m3u8 value in the output query parameter counts like an extension.
        assertEquals("application/x-mpegURL", CastVideo.contentType("http://h/play?id=1&output=m3u8", null));
        assertEquals("application/dash+xml", CastVideo.contentType("http://h/a.mpd", ""));
        assertEquals("video/mp2t", CastVideo.contentType("http://h/a.ts", "text/html"));
        assertEquals("video/mp2t", CastVideo.contentType("http://h/play?output=ts", null));
        // The output value must match as a whole, so tsx falls through to the video/mp4 default.
        assertEquals("video/mp4", CastVideo.contentType("http://h/play?output=tsx", null));
        assertEquals("video/webm", CastVideo.contentType("http://h/a.webm", null));
        assertEquals("video/mp4", CastVideo.contentType("http://h/a", null));
    }

    @Test
    public void anInvalidAddressIsRefusedAndLiveStartsAtZero() {
        assertThrows(IllegalArgumentException.class, () -> new CastVideo("rtsp://h/a", "T", null, false, 0));
        // Surrounding spaces are trimmed and the scheme lower-cased; a blank title becomes Vidéo,
        // and a live video starts at 0 whatever position is given.
        CastVideo live = new CastVideo(" HTTP://h/feed.ts ", " ", null, true, 5_000);
        assertEquals("http://h/feed.ts", live.address);
        assertEquals("Vidéo", live.title);
        assertEquals(0, live.positionMs);
        // as() yields a video carrying the given content type.
        assertEquals("video/mpeg", live.as("video/mpeg").contentType);
        // A negative start position becomes 0.
        assertEquals(0, new CastVideo("http://h/a.mp4", "T", null, false, -3).positionMs);
    }
}
