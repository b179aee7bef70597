/*
 * Exercises client features against a running Game: numpad key events recorded through a train's
 * wrapper, the Pcm3DAudio OpenAL calls, their behaviour with sound closed, and media decoding once
 * dependencies have loaded. One Game is shared by every test in the class. Trains therefore use
 * distinct ids, and the sound test reopens audio in a finally block.
 */
package nest.addon.mtrante.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.Game;
import mtr.data.TrainServer;
import nest.addon.mtrante.patch.audio.Pcm3DAudio;
import nest.addon.mtrante.patch.ntelib.MediaDecoder;
import nest.addon.mtrante.patch.ntelib.Mp4Decoder;
import nest.addon.mtrante.patch.video.DecodedMp4;
import nest.addon.mtrante.patch.video.VideoDecoder;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_304;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.AL10;

class ClientFeaturesTest {
    static Game game;
    /**
     * One second of mono samples at 22050 Hz, filled in start() with a 440 Hz sine of amplitude
     * 8000, well inside the short range.
     */
    static final short[] PCM = new short[22050];

    @BeforeAll
    static void start() throws Exception {
        game = Game.start();
        // The phase is i * 2π * 440 / 22050, so sample 0 is 0 and the wave repeats about every 50
        // samples (22050 / 440 ≈ 50.1).
        for (int i = 0; i < PCM.length; i++) PCM[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 22050));
    }

    @Test
    void aNumpadPressIsRecordedOnceWhileRidingWithTheDriverKey() {
        TrainServer train = game.addTrain(6001, 30);
        TrainWrapperExtension wrapper = (TrainWrapperExtension) (Object) game.ride(train);
        // While the player holds an ordinary item, the numpad press is not recorded and
        // getKeyEvent stays null.
        game.player.mainHand = new class_1799(new class_1792());
        class_304.press(GLFW.GLFW_KEY_KP_3);
        game.tick();
        assertNull(wrapper.getKeyEvent(6001));

        game.player.mainHand = new class_1799(Game.DRIVER_KEY);
        class_304.press(GLFW.GLFW_KEY_KP_3);
        game.tick();
        // KP_3 is recorded as 3. Reading the event consumes it, so the next read returns null.
        assertEquals(3, wrapper.getKeyEvent(6001));
        assertNull(wrapper.getKeyEvent(6001));
    }

    /**
     * Compares all three coordinates as one list, so a failure reports the whole position.
     */
    static void assertPosition(int source, float x, float y, float z) {
        float[] px = new float[1], py = new float[1], pz = new float[1];
        AL10.alGetSource3f(source, AL10.AL_POSITION, px, py, pz);
        assertEquals(List.of(x, y, z), List.of(px[0], py[0], pz[0]));
    }

    @Test
    void pcmSourcesPlayQueueMoveAndStop() {
        // play returns the new source id; 0 would mean no source was made, as the closed-sound
        // test expects.
        int source = Pcm3DAudio.play(PCM, 22050, 1, 2, 3);
        assertNotEquals(0, source);
        assertEquals(AL10.AL_PLAYING, AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE));
        assertPosition(source, 1, 2, 3);
        Pcm3DAudio.update(source, PCM, 22050);
        Pcm3DAudio.update(source, PCM, 22050);
        // One buffer from play plus one for each of the two updates gives 3 queued.
        assertEquals(3, AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED));
        // On a playing source, clearQueue leaves one buffer queued and playback keeps running.
        Pcm3DAudio.clearQueue(source);
        assertEquals(1, AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED));
        assertEquals(AL10.AL_PLAYING, AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE));
        Pcm3DAudio.update(source, PCM, 22050);
        // Once the source is stopped, clearQueue still leaves one buffer queued.
        AL10.alSourceStop(source);
        Pcm3DAudio.clearQueue(source);
        assertEquals(1, AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED));
        Pcm3DAudio.setVolume(source, 0.5F);
        assertEquals(0.5F, AL10.alGetSourcef(source, AL10.AL_GAIN));
        Pcm3DAudio.updateSource(source, 4, 5, 6);
        assertPosition(source, 4, 5, 6);
        Pcm3DAudio.stopAndDelete(source);
        assertFalse(AL10.alIsSource(source));

        // createSource places a source with no data; the first update starts it playing.
        int created = Pcm3DAudio.createSource(7, 8, 9);
        assertPosition(created, 7, 8, 9);
        Pcm3DAudio.update(created, PCM, 22050);
        assertEquals(AL10.AL_PLAYING, AL10.alGetSourcei(created, AL10.AL_SOURCE_STATE));
        Pcm3DAudio.stopAndDelete(created);
    }

    @Test
    void withoutAnOpenAlContextEveryCallAnswersZero() {
        // With sound closed, play and createSource return 0, and the other calls on source 1 must
        // not throw. The tick checks that the client loop still runs.
        game.client.closeSound();
        try {
            assertEquals(0, Pcm3DAudio.play(PCM, 22050, 0, 0, 0));
            assertEquals(0, Pcm3DAudio.createSource(0, 0, 0));
            Pcm3DAudio.update(1, PCM, 22050);
            Pcm3DAudio.setVolume(1, 1);
            Pcm3DAudio.updateSource(1, 0, 0, 0);
            Pcm3DAudio.clearQueue(1);
            Pcm3DAudio.stopAndDelete(1);
            game.tick();
        } finally {
            // Sound is reopened even when an assertion fails, since later tests share this Game.
            game.client.openSound();
        }
    }

    @Test
    void mediaDecodesToOrderedFramesAndMonoPcm() throws Exception {
        // Decoding needs the dependency load to finish, so the test waits up to 15 minutes for
        // that future.
        MTRANTENESTPatchClient.getDependencyLoadFuture().get(15, TimeUnit.MINUTES);
        assertTrue(MTRANTENESTPatchClient.isReady());
        // Selects the jar name for the running CPU: arm64 when os.arch contains aarch64, otherwise
        // x86_64.
        String arch = System.getProperty("os.arch").contains("aarch64") ? "arm64" : "x86_64";
        Path ffmpeg = FabricLoader.getInstance().getConfigDir().resolve("mtr-ante-nest-patch/javacv/ffmpeg/ffmpeg-7.1-1.5.11-linux-" + arch + ".jar");
        assertTrue(Files.size(ffmpeg) > 0);

        DecodedMp4 media = MediaDecoder.decode(new File(getClass().getResource("/media/sound.mp4").toURI()));
        assertEquals(10, media.frames().size());
        // Frames must come out in strictly increasing pts order.
        for (int i = 1; i < media.frames().size(); i++) {
            assertTrue(media.frames().get(i).pts() > media.frames().get(i - 1).pts());
        }
        BufferedImage image = MediaDecoder.toBufferedImage(media.frames().get(0).picture());
        assertEquals(List.of(64, 48), List.of(image.getWidth(), image.getHeight()));
        assertEquals(22050, media.sampleRate());
        assertEquals(1, media.channels());
        // Allows fewer than 2048 samples either way around one second at 22050 Hz.
        assertTrue(Math.abs(media.pcmSamples().length - 22050) < 2048, "samples: " + media.pcmSamples().length);

        // A file with no audio still gives 10 frames, kept as CompressedImage, and an empty PCM
        // array.
        DecodedMp4 silent = Mp4Decoder.decode(new File(getClass().getResource("/media/silent.mp4").toURI()));
        assertEquals(10, silent.frames().size());
        assertTrue(silent.frames().get(0).picture() instanceof VideoDecoder.CompressedImage);
        assertEquals(0, silent.pcmSamples().length);
    }
}
