/*
 * Builds client-to-server packets and sends them on SharedDataReceiver.CHANNEL_ID. A value packet
 * starts with its type string. A request packet starts with the header from request(). Body
 * variants append the body's type name and then the body.
 */
package nest.addon.mtrante.patch;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

/**
 * Client to server, on SharedDataReceiver.CHANNEL_ID: a value is type, id, float; a request is "Request",
 * requestType, id, then "==BODY==", the body's type and the body, or "==NOBODY==".
 */
@Environment(EnvType.CLIENT)
public class SharedDataSender {
    public static void send(String type, long id, float value) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10814(type);
        buf.writeLong(id);
        buf.writeFloat(value);
        ClientPlayNetworking.send(SharedDataReceiver.CHANNEL_ID, buf);
    }

    public static void sendRequest(String requestType, long id) {
        // The "==NOBODY==" marker is the last field; nothing follows the id and marker.
        ClientPlayNetworking.send(SharedDataReceiver.CHANNEL_ID, request(requestType, id, "==NOBODY=="));
    }

    public static void sendRequest(String requestType, long id, long body) {
        class_2540 buf = request(requestType, id, "==BODY==");
        // The type name goes before the body ("Long" here, "String" below), so the reader can tell
        // how to decode what follows.
        buf.method_10814("Long");
        buf.writeLong(body);
        ClientPlayNetworking.send(SharedDataReceiver.CHANNEL_ID, buf);
    }

    public static void sendRequest(String requestType, long id, String body) {
        class_2540 buf = request(requestType, id, "==BODY==");
        buf.method_10814("String");
        buf.method_10814(body);
        ClientPlayNetworking.send(SharedDataReceiver.CHANNEL_ID, buf);
    }

    /**
     * Writes the "Request" string, the request type, the id and the body marker. Callers append
     * any body after these four fields.
     */
    private static class_2540 request(String requestType, long id, String bodyMarker) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10814("Request");
        buf.method_10814(requestType);
        buf.writeLong(id);
        buf.method_10814(bodyMarker);
        return buf;
    }
}
