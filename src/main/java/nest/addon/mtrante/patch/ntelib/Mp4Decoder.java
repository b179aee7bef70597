/*
 * Keeps the older decode and image-conversion entry points, each passing its argument unchanged to
 * MediaDecoder.
 */
package nest.addon.mtrante.patch.ntelib;

import java.awt.image.BufferedImage;
import java.io.File;

import nest.addon.mtrante.patch.video.DecodedMp4;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * @deprecated Use {@link MediaDecoder} for new code.
 */
@Deprecated
@Environment(EnvType.CLIENT)
public class Mp4Decoder {

    /**
     * Behaves exactly like MediaDecoder.decode, including the silent-audio fallback.
     */
    public static DecodedMp4 decode(File mp4) throws Exception {
        return MediaDecoder.decode(mp4);
    }

    public static BufferedImage toBufferedImage(Object image) {
        return MediaDecoder.toBufferedImage(image);
    }
}
