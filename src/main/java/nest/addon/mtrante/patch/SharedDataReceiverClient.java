/*
 * Registers a client receiver on SharedDataSenderServer.CHANNEL_ID that decodes each packet and
 * stores its value in ResponseProcess.allDataMap. Each packet is read as kind, request type and
 * train id, followed by a value whose layout the kind selects. The read order must match what
 * SharedDataSenderServer writes. A later packet for the same id and type replaces the earlier
 * value.
 */
package nest.addon.mtrante.patch;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;

/**
 * Reads what SharedDataSenderServer writes into ResponseProcess.allDataMap, under "<train id>_<type>".
 */
@Environment(EnvType.CLIENT)
public class SharedDataReceiverClient {
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(SharedDataSenderServer.CHANNEL_ID, (client, handler, buf, responseSender) -> {
            String kind = buf.method_19772();
            String type = buf.method_19772();
            long id = buf.readLong();
            // "LongLongMap" and any unrecognised kind fall to the long-to-long map reader. For
            // example, kind "Integer", type "getNextPlatformIndex" and id 77 store an Integer
            // under "77_getNextPlatformIndex".
            Object value = switch (kind) {
                case "Float" -> buf.readFloat();
                case "Long" -> buf.readLong();
                case "Integer" -> buf.readInt();
                case "LongLongIntMap" -> readLongLongIntMap(buf);
                default -> readLongLongMap(buf);
            };
            ResponseProcess.allDataMap.put(id + "_" + type, value);
        });
    }

    /**
     * Reads an outer count, then for each entry an outer key, an inner count and that many
     * long/int pairs. A repeated key replaces the earlier entry.
     */
    private static Map<Long, Map<Long, Integer>> readLongLongIntMap(class_2540 buf) {
        Map<Long, Map<Long, Integer>> map = new HashMap<>();
        for (int i = buf.readInt(); i > 0; i--) {
            Map<Long, Integer> inner = new HashMap<>();
            map.put(buf.readLong(), inner);
            for (int j = buf.readInt(); j > 0; j--) {
                inner.put(buf.readLong(), buf.readInt());
            }
        }
        return map;
    }

    private static Map<Long, Long> readLongLongMap(class_2540 buf) {
        Map<Long, Long> map = new HashMap<>();
        // A count of zero or less yields an empty map.
        for (int i = buf.readInt(); i > 0; i--) {
            map.put(buf.readLong(), buf.readLong());
        }
        return map;
    }
}
