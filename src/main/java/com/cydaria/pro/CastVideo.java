/*
 * Builds an immutable description of a video to play. The constructor rejects addresses
 * StreamAddress.parse refuses, replaces a blank title, resolves the content type and forces the
 * start position to 0 for live streams or negative values.
 */
package com.cydaria.pro;

import java.net.URI;
import java.util.Locale;

final class CastVideo {
    final String address;
    final String title;
    final String contentType;
    final boolean live;
    final long positionMs;

    CastVideo(String address, String title, String contentType, boolean live, long positionMs) {
        String safe = StreamAddress.parse(address);
        if (safe == null) {
            throw new IllegalArgumentException("Invalid video address");
        }
        this.address = safe;
        this.title = title == null || title.trim().isEmpty() ? "Vidéo" : title;
        this.contentType = contentType(this.address, contentType);
        this.live = live;
        this.positionMs = live ? 0L : Math.max(0L, positionMs);
    }

    /**
     * The new type is resolved again, so one StreamAddress.mediaType refuses falls back to
     * address-based detection.
     */
    CastVideo as(String contentType) {
        return new CastVideo(address, title, contentType, live, positionMs);
    }

    boolean transportStream() {
        return "video/mp2t".equals(contentType) || "video/mpeg".equals(contentType);
    }

    /**
     * A supplied type that StreamAddress.mediaType accepts wins; otherwise the lower-cased path
     * extension or an output query parameter decides, with video/mp4 as fallback, e.g.
     * /live?id=3&output=ts gives video/mp2t.
     */
    static String contentType(String address, String supplied) {
        String safe = StreamAddress.mediaType(supplied);
        if (safe != null) {
            return safe;
        }
        URI uri = URI.create(address);
        String path = uri.getPath().toLowerCase(Locale.ROOT);
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery().toLowerCase(Locale.ROOT);
        // The pattern needs output at a parameter boundary and an exact value, so output=tsx or
        // xoutput=ts does not match.
        if (path.endsWith(".m3u8") || query.matches(".*(?:^|&)output=m3u8(?:&.*)?")) {
            return "application/x-mpegURL";
        }
        if (path.endsWith(".mpd")) {
            return "application/dash+xml";
        }
        if (path.endsWith(".ts") || query.matches(".*(?:^|&)output=ts(?:&.*)?")) {
            return "video/mp2t";
        }
        if (path.endsWith(".webm")) {
            return "video/webm";
        }
        return "video/mp4";
    }
}
