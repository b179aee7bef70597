// Stand-in for Fabric API's ServerPlayNetworking, and the server's end of the one in-process connection of a
// single-player game: receive() hands a client's packet to the receiver of its channel, with the server and
// its player; send() hands a copy of the packet to the client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static PlayChannelHandler unregisterGlobalReceiver(class_2960 channel) {
        return RECEIVERS.remove(channel);
    }

    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        ClientPlayNetworking.receive(channel, buf.copy());
    }

    public static void receive(MinecraftServer server, class_3222 player, class_2960 channel, class_2540 buf) {
        PlayChannelHandler handler = RECEIVERS.get(channel);
        if (handler != null) {
            handler.receive(server, player, player.field_13987, buf, (answerChannel, answer) -> send(player, answerChannel, answer));
        }
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }
}
