/*
 * Stand-in for the phone's audio decoders, which Robolectric lacks: without one ExoPlayer enables
 * no renderer, stops loading once the tracks are known and plays by its own clock, so a live feed
 * is never reopened, AutoQuality gets no throughput and no stall shows. One decoder each for the
 * MPEG audio layers and for AAC turns every input frame into silent 16-bit PCM as long as the
 * frame; there is no video decoder. PlayerLauncher registers them whenever it starts the activity.
 */
package com.cydaria.pro.stubs;

import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.view.Surface;

import androidx.media3.common.MimeTypes;
import androidx.media3.extractor.MpegAudioUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class StandInDecoders {
    private static final int BUFFER_BYTES = 1 << 16;
    /** Samples in one AAC access unit. */
    private static final int AAC_SAMPLES = 1024;

    /** Replaces the sandbox's codec list with the stand-in decoders. */
    public static void register() {
        ShadowMediaCodecList.reset();
        for (String mime : new String[]{MimeTypes.AUDIO_MPEG, MimeTypes.AUDIO_MPEG_L1, MimeTypes.AUDIO_MPEG_L2, MimeTypes.AUDIO_AAC}) {
            String name = "stand-in." + mime;
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsSoftwareOnly(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                    .build());
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(BUFFER_BYTES, BUFFER_BYTES, new Silence(mime)));
        }
    }

    /** Silent PCM in the configured channel count, as many samples as the input frame holds. */
    private static final class Silence implements ShadowMediaCodec.CodecConfig.Codec {
        private final boolean aac;
        private volatile int channels = 2;

        Silence(String mime) {
            aac = MimeTypes.AUDIO_AAC.equals(mime);
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) return;
            int samples = aac ? AAC_SAMPLES
                    : in.remaining() < 4 ? 0 : Math.max(0, MpegAudioUtil.parseMpegAudioFrameSampleCount(in.duplicate().order(ByteOrder.BIG_ENDIAN).getInt()));
            in.position(in.limit());
            out.put(new byte[Math.min(out.remaining(), samples * channels * 2)]);
        }
    }

    private StandInDecoders() {
    }
}
