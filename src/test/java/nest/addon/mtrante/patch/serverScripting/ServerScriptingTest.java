/*
 * Checks that a script sent from a train's wrapper runs only when the config allows it and the
 * sender's permission level is high enough. Also checks that a script can register and then
 * unregister its own packet channel. Each test restarts through restartServerWithScripting, which
 * writes the config and reruns onInitialize so the switch is reloaded.
 */
package nest.addon.mtrante.patch.serverScripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;

import host.Game;
import mtr.data.TrainServer;
import nest.addon.mtrante.patch.MTRANTENESTPatch;
import nest.addon.mtrante.patch.TrainWrapperExtension;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

class ServerScriptingTest {
    /**
     * Sets the train's custom speed to 0.7 through trainId, which the script scope defines.
     */
    static final String SET_SPEED = "Packages.nest.addon.mtrante.patch.TrainStateClass.CustomSpeedHashMap.put(trainId, java.lang.Float.valueOf(0.7));";
    /**
     * Registers a handler on script:speed that reads one float from each packet into the train's
     * custom speed.
     */
    static final String LISTEN = "importClass(Packages.nest.addon.mtrante.patch.serverScripting.ServerNetwork);"
            + "ServerNetwork.register((server, player, handler, buf, sender) =>"
            + " Packages.nest.addon.mtrante.patch.TrainStateClass.CustomSpeedHashMap.put(trainId, java.lang.Float.valueOf(buf.readFloat())),"
            + " new net.minecraft.class_2960('script', 'speed'));";
    /**
     * Unregisters the same script:speed channel, built from an equal identifier.
     */
    static final String STOP_LISTENING = "Packages.nest.addon.mtrante.patch.serverScripting.ServerNetwork.unregister(new net.minecraft.class_2960('script', 'speed'));";

    static Game game;

    /** The server's owner sets the switch in the config file, then the server starts again. */
    static void restartServerWithScripting(boolean allowed) throws Exception {
        game = Game.start();
        // The file must be written before onInitialize, because the config is read there.
        Files.writeString(FabricLoader.getInstance().getConfigDir().resolve("mtr-ante-nest-patch.json"), "{\"serverScriptingStatus\": " + allowed + "}");
        new MTRANTENESTPatch().onInitialize();
    }

    static void sendSpeedOnScriptChannel(float speed) {
        ClientPlayNetworking.send(new class_2960("script", "speed"), PacketByteBufs.create().writeFloat(speed));
    }

    @Test
    void scriptsRunOnlyWhenTheOwnerAllowsThemAndAnOperatorSendsThem() throws Exception {
        restartServerWithScripting(false);
        TrainServer train = game.addTrain(4001, 30);
        TrainWrapperExtension wrapper = (TrainWrapperExtension) (Object) game.ride(train);
        wrapper.runServerScript(4001, SET_SPEED);
        game.tick();
        // With scripting off, the speed keeps its starting value of 0.01.
        assertEquals(0.01F, train.speed);

        restartServerWithScripting(true);
        // At permission level 2 the script does not take effect. The finally restores level 4 so
        // the following run is allowed.
        game.server.players.get(0).permissionLevel = 2;
        try {
            wrapper.runServerScript(4001, SET_SPEED);
            game.tick();
            assertNotEquals(0.7F, train.speed);
        } finally {
            game.server.players.get(0).permissionLevel = 4;
        }
        // Same script and config, now at level 4, so the speed becomes 0.7.
        wrapper.runServerScript(4001, SET_SPEED);
        game.tick();
        assertEquals(0.7F, train.speed);
    }

    @Test
    void aScriptReceivesPacketsOnItsOwnChannelUntilItUnregisters() throws Exception {
        restartServerWithScripting(true);
        TrainServer train = game.addTrain(4002, 30);
        TrainWrapperExtension wrapper = (TrainWrapperExtension) (Object) game.ride(train);
        wrapper.runServerScript(4002, LISTEN);
        game.tick();
        sendSpeedOnScriptChannel(0.3F);
        game.tick();
        assertEquals(0.3F, train.speed);

        wrapper.runServerScript(4002, STOP_LISTENING);
        game.tick();
        sendSpeedOnScriptChannel(0.9F);
        game.tick();
        // A 0.05 tolerance around 0.3 still rejects 0.9, which shows the later packet no longer
        // reached the script.
        assertEquals(0.3F, train.speed, 0.05F);
    }
}
