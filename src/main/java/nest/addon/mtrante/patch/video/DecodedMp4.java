/*
 * Record grouping decoded video frames with PCM samples, their sample rate and channel count.
 */
package nest.addon.mtrante.patch.video;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record DecodedMp4(List<VideoDecoder.Frame> frames, short[] pcmSamples, int sampleRate, int channels) {
}
