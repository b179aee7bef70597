/*
 * Registers and removes server-side receivers for client packets on a given channel, passing each
 * received packet to a PacketHandler.
 */
package nest.addon.mtrante.patch.serverScripting;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * ServerNetwork 用于在服务端注册网络包处理器。
 */
public class ServerNetwork {

    /**
     * Default channel with namespace "nest-mtrante-patch" and path "shared_data_from_client".
     * register and unregister accept any channel id, so callers pass this one explicitly.
     */
    public static final class_2960 CHANNEL_ID = new class_2960("nest-mtrante-patch", "shared_data_from_client");

    public static void register(PacketHandler handler, class_2960 channelId) {
        // The lambda passes all five callback arguments to the handler unchanged and in the same
        // order.
        ServerPlayNetworking.registerGlobalReceiver(channelId, (server, player, networkHandler, buf, responseSender) ->
                handler.handle(server, player, networkHandler, buf, responseSender)
        );
    }

    public static void unregister(class_2960 channelId) {
        ServerPlayNetworking.unregisterGlobalReceiver(channelId);
    }

    @FunctionalInterface
    public interface PacketHandler {
        /**
         * Receives the server, the sending player, its network handler, the packet buffer and a
         * sender for replies.
         */
        void handle(MinecraftServer server,
                    class_3222 player,
                    class_3244 handler,
                    class_2540 buf,
                    PacketSender responseSender);
    }
}
