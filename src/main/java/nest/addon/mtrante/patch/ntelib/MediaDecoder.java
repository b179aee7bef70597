/*
 * Decodes a media file into video frames plus audio, and turns stored frame pictures back into
 * images.
 */
package nest.addon.mtrante.patch.ntelib;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import nest.addon.mtrante.patch.video.AudioDecoderUtil;
import nest.addon.mtrante.patch.video.DecodedMp4;
import nest.addon.mtrante.patch.video.VideoDecoder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class MediaDecoder {

    public static DecodedMp4 decode(File mediaFile) throws Exception {
        // Frames are decoded first and outside the try, so a video failure reaches the caller
        // while an audio failure does not.
        List<VideoDecoder.Frame> frames = VideoDecoder.decodeFrames(mediaFile);
        try {
            AudioDecoderUtil.DecodedAudio decodedAudio = AudioDecoderUtil.decodeAudio(mediaFile);
            return new DecodedMp4(frames, decodedAudio.samples, decodedAudio.sampleRate, decodedAudio.channels);
        } catch (Exception ex) {
            ex.printStackTrace();
            // If audio decoding fails, the decoded frames are kept with 48000 zero samples at
            // 48000 Hz and a channel count of 0.
            return new DecodedMp4(frames, new short[48000], 48000, 0);
        }
    }

    public static BufferedImage toBufferedImage(Object image) {
        // A CompressedImage is decoded from its JPEG bytes on every call, and a plain
        // BufferedImage is returned as is. Any other object, including null, yields null.
        if (image instanceof VideoDecoder.CompressedImage compressed) {
            return compressed.decompress();
        }
        if (image instanceof BufferedImage buffered) {
            return buffered;
        }
        return null;
    }
}
