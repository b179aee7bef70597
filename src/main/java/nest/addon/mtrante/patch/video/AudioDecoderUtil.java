/*
 * Decodes the audio track of a file to 16-bit PCM through JavaCV's FFmpegFrameGrabber, loaded by
 * reflection from the class loader that JavaCvDependencyManager supplies. decodeAudio reads every
 * sample frame and flattens each frame's buffers into one list. When there is at least one full
 * group of samples, it averages multi-channel audio down to mono, then returns the result as a
 * DecodedAudio.
 */
package nest.addon.mtrante.patch.video;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class AudioDecoderUtil {

    /**
     * After a downmix, channels is 1; sampleRate is whatever the grabber reported.
     */
    public static class DecodedAudio {
        public final short[] samples;
        public final int sampleRate;
        public final int channels;

        public DecodedAudio(short[] samples, int sampleRate, int channels) {
            this.samples = samples;
            this.sampleRate = sampleRate;
            this.channels = channels;
        }
    }

    public static DecodedAudio decodeAudio(File mp4) throws Exception {
        return JavaCvDependencyManager.runWithContext(loader -> {
            Class<?> grabberClass = Class.forName("org.bytedeco.javacv.FFmpegFrameGrabber", true, loader);
            Class<?> frameClass = Class.forName("org.bytedeco.javacv.Frame", true, loader);
            // All JavaCV types are reached by reflection through the class loader passed in, so
            // this code has no compile-time link to them.
            Object grabber = grabberClass.getConstructor(File.class).newInstance(mp4);

            Method start = grabberClass.getMethod("start");
            Method stop = grabberClass.getMethod("stop");
            Method grabSamples = grabberClass.getMethod("grabSamples");
            Method getSampleRate = grabberClass.getMethod("getSampleRate");
            Method getAudioChannels = grabberClass.getMethod("getAudioChannels");
            Field samplesField = frameClass.getField("samples");

            int sampleRate = 0;
            int channels = 0;
            List<Short> pcmList = new ArrayList<>();

            try {
                start.invoke(grabber);
                sampleRate = (int) getSampleRate.invoke(grabber);
                channels = (int) getAudioChannels.invoke(grabber);

                // grabSamples returns null at end of stream, which ends the loop. Frames without
                // sample buffers are skipped.
                for (Object frame = grabSamples.invoke(grabber); frame != null; frame = grabSamples.invoke(grabber)) {
                    Object samplesArray = samplesField.get(frame);
                    if (samplesArray == null) {
                        continue;
                    }

                    int length = Array.getLength(samplesArray);
                    for (int ch = 0; ch < length; ch++) {
                        Object buffer = Array.get(samplesArray, ch);
                        if (buffer instanceof ShortBuffer shortBuffer) {
                            // The duplicate has its own position, so rewinding and draining it
                            // leaves the grabber's buffer untouched.
                            ShortBuffer sb = shortBuffer.duplicate();
                            sb.rewind();
                            while (sb.hasRemaining()) {
                                pcmList.add(sb.get());
                            }
                        } else if (buffer instanceof ByteBuffer byteBuffer) {
                            ByteBuffer bb = byteBuffer.duplicate();
                            bb.rewind();
                            // Bytes are read in little-endian pairs. The low byte is masked so it
                            // is not sign-extended, while the high byte keeps its sign. For
                            // example, 0x34 then 0x12 gives 0x1234 = 4660, and 0xFF then 0xFF
                            // gives -1. An odd trailing byte is dropped.
                            while (bb.remaining() >= 2) {
                                int low = bb.get() & 0xFF;
                                int high = bb.get();
                                pcmList.add((short) ((high << 8) | low));
                            }
                        } else if (buffer instanceof Buffer buf) {
                            // Other buffer types are only rewound and add no samples.
                            buf.rewind();
                        }
                    }
                }
            } finally {
                // stop runs even if decoding throws.
                stop.invoke(grabber);
            }

            // The downmix treats the list as consecutive groups of channels samples and averages
            // each group. With 2 channels, 1000 and -3000 give -2000 / 2 = -1000. With 5 samples
            // and 2 channels, the loop yields 2 mono samples and drops the last one.
            if (channels > 1 && pcmList.size() >= channels) {
                List<Short> mono = new ArrayList<>(pcmList.size() / channels);
                for (int i = 0; i + channels - 1 < pcmList.size(); i += channels) {
                    int mixed = 0;
                    for (int ch = 0; ch < channels; ch++) {
                        mixed += pcmList.get(i + ch);
                    }
                    // An average of short values already lies in short range, so the clamp only
                    // guards the cast.
                    mixed = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed / channels));
                    mono.add((short) mixed);
                }
                pcmList = mono;
                channels = 1;
            }

            // Unboxes the list into the array that DecodedAudio carries; a stream with no samples
            // gives a zero-length array.
            short[] samples = new short[pcmList.size()];
            for (int i = 0; i < pcmList.size(); i++) {
                samples[i] = pcmList.get(i);
            }
            return new DecodedAudio(samples, sampleRate, channels);
        });
    }
}
