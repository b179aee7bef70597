/*
 * Decodes the video track of a file into timed frames through JavaCV, reached by reflection inside
 * JavaCvDependencyManager.runWithContext. Each grabbed frame is converted to a BufferedImage,
 * stored as JPEG bytes in a CompressedImage and paired with its timestamp in seconds. Callers get
 * the picture back through decompress.
 */
package nest.addon.mtrante.patch.video;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class VideoDecoder {

    /**
     * Keeps a frame as JPEG bytes instead of raw pixels. Width and height are taken from the
     * source image, so they are available without decoding.
     */
    public static class CompressedImage {
        private final byte[] jpegData;
        private final int width;
        private final int height;

        public CompressedImage(BufferedImage image) {
            this.width = image.getWidth();
            this.height = image.getHeight();
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                // Encoding happens once, in the constructor. An IOException is rethrown unchecked,
                // so the constructor declares no checked exception.
                ImageIO.write(image, "jpg", baos);
                this.jpegData = baos.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException("Failed to compress frame image", e);
            }
        }

        public BufferedImage decompress() {
            try {
                // Decodes anew on every call, so each call builds a separate image.
                return ImageIO.read(new ByteArrayInputStream(jpegData));
            } catch (IOException e) {
                throw new RuntimeException("Failed to decompress frame image", e);
            }
        }

        public int getWidth() { return width; }
        public int getHeight() { return height; }
    }

    /**
     * When built by decodeFrames, picture holds a CompressedImage; pts is the presentation time in
     * seconds.
     */
    public record Frame(Object picture, double pts) {}

    public static List<Frame> decodeFrames(File mp4) throws Exception {
        return JavaCvDependencyManager.runWithContext(loader -> {
            Class<?> grabberClass = Class.forName("org.bytedeco.javacv.FFmpegFrameGrabber", true, loader);
            Class<?> frameClass = Class.forName("org.bytedeco.javacv.Frame", true, loader);
            Class<?> converterClass = Class.forName("org.bytedeco.javacv.Java2DFrameConverter", true, loader);

            Object grabber = grabberClass.getConstructor(File.class).newInstance(mp4);
            Object converter = converterClass.getConstructor().newInstance();

            Method start = grabberClass.getMethod("start");
            Method stop = grabberClass.getMethod("stop");
            Method grabImage = grabberClass.getMethod("grabImage");
            Method getTimestamp = grabberClass.getMethod("getTimestamp");
            Method convert = converterClass.getMethod("convert", frameClass);

            List<Frame> decoded = new ArrayList<>();
            try {
                start.invoke(grabber);
                // grabImage returns null at end of stream, which ends the loop. Frames the
                // converter cannot turn into an image are skipped.
                for (Object frame = grabImage.invoke(grabber); frame != null; frame = grabImage.invoke(grabber)) {
                    BufferedImage image = (BufferedImage) convert.invoke(converter, frame);
                    if (image == null) {
                        continue;
                    }
                    CompressedImage compressed = new CompressedImage(image);
                    // The grabber timestamp is in microseconds, so 1_500_000 becomes 1.5 seconds.
                    long timestamp = (long) getTimestamp.invoke(grabber);
                    decoded.add(new Frame(compressed, timestamp / 1_000_000.0));
                }
            } finally {
                // stop runs even when decoding fails. If an exception escapes, the frames
                // collected so far are not returned.
                stop.invoke(grabber);
            }
            return decoded;
        });
    }
}
