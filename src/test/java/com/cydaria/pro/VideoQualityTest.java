/*
 * Checks VideoQuality's static helpers. code maps a quality label to a known code, ignoring case
 * and spaces, and turns an unknown or null label into Original. valid filters a list and sorts it
 * by rank. label names an entry for display, numbering repeated qualities and calling the Original
 * entry Source, or its Arabic form.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VideoQualityTest {
    private static VideoQuality quality(String id, String label) {
        return new VideoQuality(id, label, "https://resolver.test/" + id);
    }

    @Test
    public void codesIgnoreCaseAndSpacesAndDefaultToOriginal() {
        assertEquals("FHD", VideoQuality.code(" fhd "));
        assertEquals("4K", VideoQuality.code("4k"));
        assertEquals("Original", VideoQuality.code("8K"));
        assertEquals("Original", VideoQuality.code(null));
    }

    @Test
    public void validKeepsWellFormedHttpsEntriesOnceSortedByRank() {
        // Expected drops: the null, the http resolver, the id with a space and the second "hd1".
        // The rest sort SD, HD, HD, Original, with equal ranks kept in input order.
        List<VideoQuality> values = new ArrayList<>(Arrays.asList(quality("src", "Original"), null,
                quality("hd1", "HD"), new VideoQuality("plain", "SD", "http://resolver.test/plain"),
                quality("bad id", "SD"), quality("hd1", "SD"), quality("sd", "SD"), quality("hd2", "HD")));
        List<String> ids = new ArrayList<>();
        for (VideoQuality value : VideoQuality.valid(values)) ids.add(value.id);
        assertEquals(List.of("sd", "hd1", "hd2", "src"), ids);
        List<VideoQuality> many = new ArrayList<>();
        for (int i = 0; i < 40; i++) many.add(quality("q" + i, "SD"));
        // Forty well-formed entries are cut down to LIMIT.
        assertEquals(VideoQuality.LIMIT, VideoQuality.valid(many).size());
    }

    @Test
    public void labelsNumberEqualQualitiesAndNameTheSource() {
        // "x" becomes Original through code, so after sorting the list is c (SD), a and b (HD),
        // then d.
        List<VideoQuality> values = VideoQuality.valid(List.of(quality("a", "HD"), quality("b", "HD"),
                quality("c", "SD"), quality("d", "x")));
        assertEquals("SD", VideoQuality.label(values, 0, false));
        assertEquals("HD 2", VideoQuality.label(values, 2, false));
        assertEquals("Source", VideoQuality.label(values, 3, false));
        // The last argument selects the Arabic text.
        assertEquals("المصدر", VideoQuality.label(values, 3, true));
    }
}
