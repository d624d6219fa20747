package com.cydaria.pro;

import androidx.media3.common.MimeTypes;

import java.net.URI;
import java.util.Locale;

/** Checks the video addresses and media types that reach the player from outside. */
final class StreamAddress {
    private StreamAddress() {
    }

    /**
     * Only http and https with a host are accepted, after dropping surrounding spaces. The scheme
     * comes back in lower case and the path normalised, so "HTTPS://host/a/../b.mp4" gives
     * "https://host/b.mp4". Anything else, null and blank included, gives null.
     */
    static String parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) return null;
        try {
            URI uri = new URI(raw.trim()).normalize();
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null) return null;
            return scheme + uri.toString().substring(scheme.length());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts a concrete video type or a streaming manifest type that media3 knows, without its
     * parameters and in MimeTypes' spelling. Wildcards such as video/* and anything else give
     * null, so the type is then derived from the address.
     */
    static String mediaType(String value) {
        if (value == null) return null;
        String type = value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        switch (type) {
            case "application/x-mpegurl":
            case "application/vnd.apple.mpegurl":
                return MimeTypes.APPLICATION_M3U8;
            case "application/dash+xml":
                return MimeTypes.APPLICATION_MPD;
            case "application/vnd.ms-sstr+xml":
                return MimeTypes.APPLICATION_SS;
            default:
                return type.matches("video/[a-z0-9][a-z0-9!#$&^_.+-]*") ? type : null;
        }
    }
}
