// Stand-in for Minecraft's MinecraftClient (intermediary class_310): the player (field_1724), the integrated
// server it plays on, and the OpenAL device and context that the game's sound engine opens.
package net.minecraft;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.minecraft.server.MinecraftServer;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;

public class class_310 {
    private static class_310 instance;
    public class_746 field_1724;
    public final MinecraftServer server;
    public final class_634 networkHandler = new class_634();
    private long soundDevice;
    private long soundContext;

    public class_310(MinecraftServer server) {
        this.server = server;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Opens the default OpenAL device and makes a context current; without a device the game stays silent. */
    public void openSound() {
        try {
            soundDevice = ALC10.alcOpenDevice((ByteBuffer) null);
            if (soundDevice == 0L) throw new IllegalStateException("no OpenAL device");
            soundContext = ALC10.alcCreateContext(soundDevice, (IntBuffer) null);
            ALC10.alcMakeContextCurrent(soundContext);
            AL.createCapabilities(ALC.createCapabilities(soundDevice));
        } catch (Throwable t) {
            System.err.println("Sound is off: " + t);
        }
    }

    public void closeSound() {
        if (soundDevice == 0L) return;
        ALC10.alcMakeContextCurrent(0L);
        AL.setCurrentProcess(null);
        ALC10.alcDestroyContext(soundContext);
        ALC10.alcCloseDevice(soundDevice);
        soundDevice = 0L;
    }
}
