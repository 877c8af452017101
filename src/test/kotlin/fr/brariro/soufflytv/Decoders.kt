package fr.brariro.soufflytv

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The decoders of the device, which Robolectric has not: pass-through H.264 and AAC codecs made with
 * Robolectric's ShadowMediaCodec, so that ExoPlayer plays the stand-in's clip (stubs/clip.ts). The
 * audio one answers each AAC frame (1024 samples, mono) with as much silent 16-bit PCM.
 */
object Decoders {
    fun install() {
        add("video/avc", CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel52, CodecCapabilities.COLOR_FormatYUV420Flexible) { input, output -> output.put(input) }
        add("audio/mp4a-latm", CodecProfileLevel.AACObjectLC, 0, null) { input, output ->
            if (input.hasRemaining()) output.put(ByteArray(2048))
            input.position(input.limit())
        }
    }

    private fun add(mime: String, profile: Int, level: Int, color: Int?, codec: ShadowMediaCodec.CodecConfig.Codec) {
        ShadowMediaCodec.addDecoder("stand-in.$mime", ShadowMediaCodec.CodecConfig(100_000, 100_000, codec))
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            .setIsEncoder(false)
            .setProfileLevels(arrayOf(CodecProfileLevel().also { it.profile = profile; it.level = level }))
            .apply { if (color != null) setColorFormats(intArrayOf(color)) }
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("stand-in.$mime").setIsEncoder(false).setCapabilities(capabilities).build(),
        )
    }
}
