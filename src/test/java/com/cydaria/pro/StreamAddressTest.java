/*
 * Pins StreamAddress's two static checks. parse trims spaces, lowercases the scheme, collapses dot
 * segments and keeps the host's case and the query, returning null for anything but an HTTP or
 * HTTPS URL with a host. mediaType drops parameters and case, accepts only a concrete video type
 * or a known HLS or DASH manifest type, and maps both HLS spellings to application/x-mpegURL.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StreamAddressTest {
    @Test
    public void onlyHttpAndHttpsWithAHostAreAccepted() {
        assertEquals("https://Host.test/b.mp4?x=1", StreamAddress.parse("  HTTPS://Host.test/a/../b.mp4?x=1 "));
        assertEquals("http://127.0.0.1:8000/clip.ts", StreamAddress.parse("http://127.0.0.1:8000/clip.ts"));
        for (String rejected : new String[]{null, "", "   ", "ftp://h/a.mp4", "file:///a.mp4", "http:///a.mp4",
                "http://h/a b.mp4", "javascript:alert(1)", "h/a.mp4"})
            assertNull(rejected, StreamAddress.parse(rejected));
    }

    @Test
    public void mediaTypesAreConcreteVideoOrKnownManifests() {
        assertEquals("video/mp2t", StreamAddress.mediaType(" Video/MP2T ; charset=x"));
        assertEquals("application/x-mpegURL", StreamAddress.mediaType("application/x-mpegurl"));
        assertEquals("application/x-mpegURL", StreamAddress.mediaType("application/vnd.apple.mpegurl"));
        assertEquals("application/dash+xml", StreamAddress.mediaType("application/DASH+xml"));
        for (String rejected : new String[]{null, "", "video/*", "*/*", "audio/mp4", "text/html", "video/"})
            assertNull(rejected, StreamAddress.mediaType(rejected));
    }
}
