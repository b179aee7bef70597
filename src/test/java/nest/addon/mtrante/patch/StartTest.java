/*
 * Starts a fresh Game in each test to check start-up. On the server side, the config is written
 * and a raw request on SharedDataReceiver's channel is answered. On the client side, key bindings
 * and audio are registered, the mixins apply and the OpenAL listener follows the player.
 */
package nest.addon.mtrante.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import fabric.cn.zbx1425.mtrsteamloco.render.scripting.train.TrainWrapper;
import host.Game;
import host.MixinAgent;
import nest.addon.mtrante.patch.event.KeyEvent;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;
import org.lwjgl.openal.AL10;

class StartTest {
    @Test
    void serverStartLoadsTheConfigAndReceivesOnTheChannel() throws Exception {
        Game game = Game.start();
        Path config = FabricLoader.getInstance().getConfigDir().resolve("mtr-ante-nest-patch.json");
        // The config file written on start contains the serverScriptingStatus key.
        assertTrue(Files.readString(config).contains("\"serverScriptingStatus\""));
        // Builds a request by hand in the layout SharedDataSender writes: "Request", type, id 77,
        // then "==NOBODY==" with no body.
        ClientPlayNetworking.send(SharedDataReceiver.CHANNEL_ID, PacketByteBufs.create()
                .method_10814("Request").method_10814("getNextPlatformIndex").writeLong(77).method_10814("==NOBODY=="));
        game.tick();
        assertEquals("getNextPlatformIndex", RequestProcess.requestType);
        assertEquals(77, RequestProcess.id);
        assertTrue(RequestProcess.update);
        // No train 77 was added, and the answer stored on the client is -1.
        assertEquals(-1, ResponseProcess.allDataMap.get("77_getNextPlatformIndex"));
    }

    @Test
    void clientStartRegistersKeysAndAudioAndTheMixinsApply() throws Exception {
        Game game = Game.start();
        // MixinAgent.failure stays null only when the mixins applied.
        assertNull(MixinAgent.failure);
        assertTrue(TrainWrapperExtension.class.isAssignableFrom(TrainWrapper.class));
        // Ten key bindings are expected after start.
        assertEquals(10, KeyBindingHelper.REGISTERED.size());
        assertTrue(Arrays.stream(KeyEvent.KEYS).allMatch(Objects::nonNull));
        // After one tick, the listener position equals the player's position, (3, 70, -5).
        game.player.pos = new class_243(3, 70, -5);
        game.tick();
        float[] x = new float[1], y = new float[1], z = new float[1];
        AL10.alGetListener3f(AL10.AL_POSITION, x, y, z);
        assertEquals(3, x[0]);
        assertEquals(70, y[0]);
        assertEquals(-5, z[0]);
        assertNotNull(MTRANTENESTPatchClient.getDependencyLoadFuture());
    }
}
