/*
 * Launches PlayerActivity with stream_variants, a JSON array of entries with id, quality and an
 * HTTPS resolve_url, and checks quality switching. Tapping a chip resolves its variant and plays
 * the new address from the old position or later. Auto mode steps from SD to HD, and a variant
 * whose resolver fails shows a toast and keeps the current address. Each resolve_url points at
 * WebStandIn's resolve path for a file in the shared folder.
 */
package com.cydaria.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydaria.pro.stubs.PlayerLauncher;
import com.cydaria.pro.stubs.WebStandIn;

import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QualityVariantsTest {
    /**
     * Arguments come in threes (id, quality label, file name); a count that is not a multiple of
     * three throws ArrayIndexOutOfBoundsException.
     */
    static String variants(String... idQualityFile) throws Exception {
        JSONArray values = new JSONArray();
        for (int i = 0; i < idQualityFile.length; i += 3)
            values.put(new JSONObject().put("id", idQualityFile[i]).put("quality", idQualityFile[i + 1])
                    .put("resolve_url", PlayerHarness.resolver(idQualityFile[i + 2])));
        return values.toString();
    }

    @Test
    public void anotherChipResolvesOverHttpsAndPlaysItsAddress() throws Exception {
        PlayerActivity activity = PlayerHarness.launch("stream_url", PlayerHarness.media("clip.ts"), "ui_language", "en",
                "stream_variants", variants("hd", "HD", "hd.ts", "sd", "SD", "clip.ts"), "selected_variant", "sd",
                "quality_mode", "auto");
        assertTrue(PlayerHarness.shows(activity, "Playing", 10_000));
        // quality_mode auto with sd selected gives the header "Auto · SD" and one chip for each
        // variant.
        assertTrue(PlayerLauncher.texts(activity).containsAll(List.of("Auto · SD", "SD", "HD")));
        // Plays for two seconds so there is a position to carry across the switch.
        PlayerLauncher.run(2000);
        long before = PlayerHarness.player(activity).getCurrentPosition();
        assertTrue(PlayerLauncher.tap(activity, "HD"));
        assertTrue(PlayerLauncher.texts(activity).contains("Changing quality…"));
        assertTrue(PlayerHarness.shows(activity, "Playing", 10_000));
        assertEquals(PlayerHarness.media("hd.ts"), PlayerHarness.player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
        // The new item must resume at or after the old position, not from zero.
        assertTrue(PlayerHarness.player(activity).getCurrentPosition() >= before);
    }

    @Test
    public void autoQualityUpgradesToHdWhenTheNetworkKeepsUp() throws Exception {
        PlayerHarness.web();
        // Both files hold the same 10 s of frames with the same padding, so they differ only in
        // name.
        for (String name : new String[]{"auto-sd.ts", "auto-hd.ts"})
            Files.write(PlayerHarness.folder.resolve(name), WebStandIn.transportStream(0, WebStandIn.frames(10), WebStandIn.padding(8000)));
        PlayerActivity activity = PlayerHarness.launch("stream_url", PlayerHarness.media("auto-sd.ts"), "ui_language", "en",
                "stream_variants", variants("sd", "SD", "auto-sd.ts", "hd", "HD", "auto-hd.ts"), "selected_variant", "sd",
                "quality_mode", "auto");
        assertTrue(PlayerHarness.shows(activity, "Auto · SD", 10_000));
        // Auto mode is given up to 40 s to step up before the HD label must show.
        assertTrue(PlayerHarness.shows(activity, "Auto · HD", 40_000));
        assertTrue(PlayerHarness.shows(activity, "Playing", 10_000));
        assertEquals(PlayerHarness.media("auto-hd.ts"), PlayerHarness.player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void aVariantTheResolverRefusesStepsDown() throws Exception {
        // missing.ts has no file behind its resolver, so choosing HD must fail.
        PlayerActivity activity = PlayerHarness.launch("stream_url", PlayerHarness.media("clip.ts"), "ui_language", "en",
                "stream_variants", variants("sd", "SD", "clip.ts", "hd", "HD", "missing.ts"), "selected_variant", "sd");
        assertTrue(PlayerHarness.shows(activity, "Playing", 10_000));
        assertTrue(PlayerLauncher.tap(activity, "HD"));
        // Polls the latest toast until the unavailable message appears.
        assertTrue(PlayerLauncher.runUntil(10_000, () -> "This quality is unavailable. Playback continues."
                .equals(ShadowToast.getTextOfLatestToast())));
        // The failed switch must leave clip.ts as the current item and still playing.
        assertEquals(PlayerHarness.media("clip.ts"), PlayerHarness.player(activity).getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(PlayerLauncher.texts(activity).contains("Playing"));
    }
}
