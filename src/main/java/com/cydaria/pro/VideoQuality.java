/*
 * Describes one selectable stream variant and the rules for a list of them. Quality labels are
 * normalized to SD, HD, FHD, 4K or Original, valid filters and orders candidates, and label builds
 * display names that number entries sharing a quality.
 */
package com.cydaria.pro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class VideoQuality {
    static final int LIMIT = 32;

    /**
     * quality always holds a normalized code, so the equals comparisons in label work, while id
     * and resolver are stored as given.
     */
    final String id, quality, resolver;

    VideoQuality(String id, String quality, String resolver) {
        this.id = id;
        this.quality = code(quality);
        this.resolver = resolver;
    }

    static String code(String value) {
        if (value == null) return "Original";
        // Case and surrounding spaces are ignored, so " fhd " gives FHD, and null or unknown
        // labels become Original.
        switch (value.trim().toUpperCase(Locale.ROOT)) {
            case "SD": return "SD";
            case "HD": return "HD";
            case "FHD": return "FHD";
            case "4K": return "4K";
            default: return "Original";
        }
    }

    static int rank(String quality) {
        switch (code(quality)) {
            // Original ranks 4, so after sorting it follows every named quality.
            case "SD": return 0;
            case "HD": return 1;
            case "FHD": return 2;
            case "4K": return 3;
            default: return 4;
        }
    }

    static long expected(String quality) {
        switch (code(quality)) {
            case "SD": return 1_500_000L;
            case "FHD": return 8_000_000L;
            case "4K": return 22_000_000L;
            // HD shares this default value with Original and unknown labels.
            default: return 4_000_000L;
        }
    }

    static String resolver(String value) {
        String clean = StreamAddress.parse(value);
        return clean != null && clean.startsWith("https://") ? clean : null;
    }

    static List<VideoQuality> valid(List<VideoQuality> values) {
        List<VideoQuality> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (VideoQuality value : values) {
            // The duplicate check runs last, so an entry rejected for its id format or resolver
            // does not reserve its id. Among valid duplicates the first one is kept.
            if (value == null || value.id == null || !value.id.matches("[A-Za-z0-9_-]{1,160}") || resolver(value.resolver) == null || !ids.add(value.id)) continue;
            result.add(value);
            // The cap of 32 applies in input order before sorting, so later entries are dropped
            // whatever their quality.
            if (result.size() == LIMIT) break;
        }
        // List.sort is stable, so entries of equal rank keep their input order, and label numbers
        // them by that position.
        result.sort(Comparator.comparingInt(value -> rank(value.quality)));
        return Collections.unmodifiableList(result);
    }

    static String label(List<VideoQuality> values, int index, boolean arabic) {
        VideoQuality selected = values.get(index);
        String label = selected.quality.equals("Original") ? (arabic ? "المصدر" : "Source") : selected.quality;
        int same = 0, current = 0;
        for (int i = 0; i < values.size(); i++) if (values.get(i).quality.equals(selected.quality)) {
            same++;
            // current counts same-quality entries up to and including index. For qualities HD, HD,
            // FHD at index 1 this gives "HD 2", while the single FHD stays unnumbered.
            if (i <= index) current++;
        }
        return label + (same > 1 ? " " + current : "");
    }
}
