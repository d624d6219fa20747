/*
 * Tests that the player moves to another channel once every source of a channel fails, and how
 * FallbackChannels picks the next channel by language. channel() builds the JSON for one channel
 * with a single SD variant on the given file, in the shape the activity reads from
 * stream_channels.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cydaria.pro.stubs.PlayerLauncher;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FallbackChannelsTest {
    static JSONObject channel(String id, String name, String language, String file) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("language", language)
                .put("sources", new JSONArray(QualityVariantsTest.variants(id + "-sd", "SD", file)));
    }

    @Test
    public void everyVariantFailingMovesToTheNextChannelOfTheLanguage() throws Exception {
        JSONArray channels = new JSONArray().put(channel("one", "One", "en", "missing.ts"))
                .put(channel("two", "Deux", "fr", "clip.ts")).put(channel("three", "Three", "en", "hd.ts"));
        // Playback starts on channel one, whose only variant points at a file that does not exist,
        // with English as the commentary language.
        PlayerActivity activity = PlayerHarness.launch("stream_url", PlayerHarness.media("missing.ts"), "ui_language", "en",
                "stream_variants", QualityVariantsTest.variants("one-sd", "SD", "missing.ts"),
                "selected_variant", "one-sd", "selected_channel", "one", "channel", "One",
                "commentary_language", "en", "stream_channels", channels.toString());
        // Channel two is French, so the fallback passes over it and a toast names Three.
        assertTrue(PlayerLauncher.runUntil(10_000, () -> "Another channel: Three".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(PlayerHarness.shows(activity, "Playing", 10_000));
        assertTrue(PlayerLauncher.texts(activity).contains("Three"));
        // The player now plays Three's SD variant, hd.ts.
        assertEquals(PlayerHarness.media("hd.ts"), PlayerHarness.player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void otherLanguagesOnlyWhenAllowed() {
        List<VideoQuality> source = List.of(new VideoQuality("a", "HD", "https://resolver.test/a"));
        List<FallbackChannels.Channel> all = List.of(new FallbackChannels.Channel("en1", "E1", "en", source),
                new FallbackChannels.Channel("fr1", "F1", "fr", source),
                new FallbackChannels.Channel("empty", "E2", "en", List.of()),
                new FallbackChannels.Channel("en2", "E3", "en", source));
        // With other languages not allowed, only English channels qualify, and the channel without
        // sources is skipped.
        FallbackChannels strict = new FallbackChannels(all, "en", false);
        assertEquals("en2", strict.next("en1").id);
        // After the last English channel, nothing follows.
        assertNull(strict.next("en2"));
        FallbackChannels open = new FallbackChannels(all, "en", true);
        // English en2 is still preferred over fr1, even though fr1 comes earlier in the list.
        assertEquals("en2", open.next("en1").id);
        // Once the English channels run out, fr1 follows, and after it there is nothing left.
        assertEquals("fr1", open.next("en2").id);
        assertNull(open.next("fr1"));
    }
}
