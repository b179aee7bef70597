package nest.addon.mtrante.patch.audio;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_746;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.system.MemoryUtil;

@Environment(EnvType.CLIENT)
public class Pcm3DAudio {

    /**
     * Play PCM3DAudio, and return source.
     *
     * @param pcm        PCM array
     * @param sampleRate Sample rate
     * @param x          Source Location
     * @param y          Source Location
     * @param z          Source Location
     */
    public static int play(short[] pcm, int sampleRate, double x, double y, double z) {
        if (!isOpenAlReady()) return 0;

        // Create buffer
        ByteBuffer bufferData = MemoryUtil.memAlloc(pcm.length * 2);
        ShortBuffer sb = bufferData.asShortBuffer();
        sb.put(pcm);
        bufferData.limit(pcm.length * 2);

        int buffer = AL10.alGenBuffers();
        AL10.alBufferData(buffer, AL10.AL_FORMAT_MONO16, bufferData, sampleRate);

        // Create source
        int source = AL10.alGenSources();
        AL10.alSourcef(source, AL10.AL_GAIN, 1f);
        AL10.alSourcef(source, AL10.AL_PITCH, 1f);
        AL10.alSourcei(source, AL10.AL_DISTANCE_MODEL, AL11.AL_LINEAR_DISTANCE);
        AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, 16f);
        AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, 1f);
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 1f);
        AL10.alSourcefv(source, AL10.AL_POSITION, new float[]{(float) x, (float) y, (float) z});

        // Attach buffer to source
        AL10.alSourceQueueBuffers(source, buffer);

        // Play
        AL10.alSourcePlay(source);

        // Free
        MemoryUtil.memFree(bufferData);
        return source;
    }

    public static void register() {
        // Register a tick handler to update listener when player move...
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            try {
                if (client.field_1724 != null) update(client.field_1724);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }

    private static void update(class_746 player) {
        if (!isOpenAlReady()) return;
        //Update the player position relative to pcm3daudio.
        AL10.alListener3f(AL10.AL_POSITION, (float) player.method_19538().method_10216(), (float) player.method_19538().method_10214(), (float) player.method_19538().method_10215());
        updateOrientation(player);
    }

    private static final float[] ORIENTATION = new float[6]; // 复用数组

    private static void updateOrientation(class_746 player) {
        float yaw = player.method_36454();
        float pitch = player.method_36455();

        ORIENTATION[0] = (float) -Math.sin(Math.toRadians(yaw));  // at.x
        ORIENTATION[1] = (float) -Math.sin(Math.toRadians(pitch)); // at.y
        ORIENTATION[2] = (float) Math.cos(Math.toRadians(yaw));  // at.z
        ORIENTATION[3] = 0f;   // up.x
        ORIENTATION[4] = 1f;   // up.y
        ORIENTATION[5] = 0f;   // up.z

        AL10.alListenerfv(AL10.AL_ORIENTATION, ORIENTATION);
    }

    /**
     * Update source location.
     */
    public static void updateSource(int sourceId, float x, float y, float z) {
        if (!isOpenAlReady() || sourceId == 0) return;
        AL10.alSourcefv(sourceId, AL10.AL_POSITION, new float[]{x, y, z});
    }

    /**
     * Stop and destroy the source.
     */
    public static void stopAndDelete(int source) {
        if (source == 0 || !isOpenAlReady()) return;
        AL10.alSourceStop(source);
        // once stopped, every queued buffer is processed and can be unqueued and deleted
        int[] buffers = new int[AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED)];
        AL10.alSourceUnqueueBuffers(source, buffers);
        AL10.alDeleteSources(source);
        AL10.alDeleteBuffers(buffers);
    }

    /**
     * Volume control.
     */
    public static void setVolume(int source, float volume) {
        if (source == 0 || !isOpenAlReady()) return;
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
    }

    /**
     * Adds new PCM data to be queued and played
     *
     * @param source     Source id
     * @param pcm        PCM data set
     * @param sampleRate PCM data sample rate
     */
    public static void update(int source, short[] pcm, int sampleRate) {
        if (source == 0 || !isOpenAlReady()) return;

        ByteBuffer buffer = MemoryUtil.memAlloc(pcm.length * 2);
        buffer.asShortBuffer().put(pcm);

        // Remove playback source queue
        int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
        while (processed-- > 0) {
            int oldBuffer = AL10.alSourceUnqueueBuffers(source);
            AL10.alDeleteBuffers(oldBuffer);
        }

        // New Buffers
        int newBuffer = AL10.alGenBuffers();
        AL10.alBufferData(newBuffer, AL10.AL_FORMAT_MONO16, buffer, sampleRate);
        AL10.alSourceQueueBuffers(source, newBuffer);

        // If the source is not playing, start it so the new audio is played
        int state = AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE);
        if (state != AL10.AL_PLAYING) {
            AL10.alSourcePlay(source);
        }

        MemoryUtil.memFree(buffer);
    }

    /**
     * Clears all queued buffers, excluding the playing buffer
     *
     * @param source Source id
     */
    public static void clearQueue(int source) {
        if (source == 0 || !isOpenAlReady()) return;

        int queued = AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED);

        if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
            // OpenAL unqueues only processed buffers: drop the played ones, so the playing buffer heads the
            // queue and the offset lies in it, then stop the source to drop the pending ones and play on
            int processed = AL10.alGetSourcei(source, AL10.AL_BUFFERS_PROCESSED);
            for (; processed > 0; processed--, queued--) AL10.alDeleteBuffers(AL10.alSourceUnqueueBuffers(source));
            int offset = AL10.alGetSourcei(source, AL11.AL_SAMPLE_OFFSET);
            AL10.alSourceStop(source);
            int playing = AL10.alSourceUnqueueBuffers(source);
            while (queued-- > 1) AL10.alDeleteBuffers(AL10.alSourceUnqueueBuffers(source));
            AL10.alSourceQueueBuffers(source, playing);
            AL10.alSourcei(source, AL11.AL_SAMPLE_OFFSET, offset);
            AL10.alSourcePlay(source);
            return;
        }

        //dont delete the playing buffer
        while (queued-- > 1) {
            int buf = AL10.alSourceUnqueueBuffers(source);
            AL10.alDeleteBuffers(buf);
        }
    }

    /**
     * Creates a new sound source
     *
     * @param x Sound source location X
     * @param y Sound source location Y
     * @param z Sound source location Z
     */
    public static int createSource(float x, float y, float z) {
        if (!isOpenAlReady())
            return 0;

        AL10.alDistanceModel(AL10.AL_INVERSE_DISTANCE_CLAMPED);

        int source = AL10.alGenSources();

        AL10.alSourcef(source, AL10.AL_GAIN, 1f);
        AL10.alSourcef(source, AL10.AL_PITCH, 1f);
        AL10.alSourcei(source, AL10.AL_DISTANCE_MODEL, AL11.AL_LINEAR_DISTANCE);
        AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, 16f);
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 1f);
        AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, 1f);
        AL10.alSource3f(source, AL10.AL_POSITION, x, y, z);

        return source;
    }

    private static boolean isOpenAlReady() {
        try {
            return AL.getCapabilities() != null;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
