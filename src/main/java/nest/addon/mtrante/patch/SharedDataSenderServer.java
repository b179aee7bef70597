/*
 * Sends server-to-client packets to a single player on CHANNEL_ID. Every packet starts with the
 * header from header(): kind, request type and train id. The kind string tells
 * SharedDataReceiverClient how to read the rest. A new method therefore needs a kind that the
 * receiver's switch handles; otherwise its value is read as a long-to-long map.
 */
package nest.addon.mtrante.patch;

import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Server to client, on CHANNEL_ID: the value's kind, the request type, the train id, then the value.
 */
public class SharedDataSenderServer {
    /**
     * SharedDataReceiverClient registers on this same constant, so client and server always agree
     * on the channel.
     */
    public static final class_2960 CHANNEL_ID = new class_2960("nest-mtrante-patch", "shared_data_from_server");

    public static void send(class_3222 player, String type, long id, float value) {
        class_2540 buf = header("Float", type, id);
        buf.writeFloat(value);
        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }

    public static void sendResponseLong(class_3222 player, String requestType, long id, long value) {
        class_2540 buf = header("Long", requestType, id);
        buf.writeLong(value);
        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }

    public static void sendResponseInteger(class_3222 player, String requestType, long id, int value) {
        class_2540 buf = header("Integer", requestType, id);
        buf.writeInt(value);
        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }

    /**
     * Writes the outer size, then for each entry the key, inner size and inner key/int pairs, in
     * the map's iteration order. For example, {50: {2002: 1}} becomes int 1, long 50, int 1, long
     * 2002, int 1.
     */
    public static void writeLongLongIntMap(class_3222 player, String requestType, long id, Map<Long, Map<Long, Integer>> map) {
        class_2540 buf = header("LongLongIntMap", requestType, id);
        buf.writeInt(map.size());
        map.forEach((key, inner) -> {
            buf.writeLong(key);
            buf.writeInt(inner.size());
            inner.forEach((innerKey, value) -> buf.writeLong(innerKey).writeInt(value));
        });
        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }

    public static void writeLongLongMap(class_3222 player, String requestType, long id, Map<Long, Long> map) {
        class_2540 buf = header("LongLongMap", requestType, id);
        buf.writeInt(map.size());
        // Each pair is written as a long key, then a long value, which is the order
        // readLongLongMap reads them back.
        map.forEach((key, value) -> buf.writeLong(key).writeLong(value));
        ServerPlayNetworking.send(player, CHANNEL_ID, buf);
    }

    /**
     * Every packet gets a new buffer; the caller writes the value after these three fields.
     */
    private static class_2540 header(String kind, String type, long id) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10814(kind);
        buf.method_10814(type);
        buf.writeLong(id);
        return buf;
    }
}
