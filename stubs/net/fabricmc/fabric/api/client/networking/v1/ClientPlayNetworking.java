// Stand-in for Fabric API's ClientPlayNetworking, and the client's end of the one in-process connection:
// send() hands a copy of the packet to the integrated server's receiver, as the server's first player.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static void send(class_2960 channel, class_2540 buf) {
        class_310 client = class_310.method_1551();
        ServerPlayNetworking.receive(client.server, client.server.players.get(0), channel, buf.copy());
    }

    public static void receive(class_2960 channel, class_2540 buf) {
        PlayChannelHandler handler = RECEIVERS.get(channel);
        class_310 client = class_310.method_1551();
        if (handler != null) handler.receive(client, client.networkHandler, buf, ClientPlayNetworking::send);
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
