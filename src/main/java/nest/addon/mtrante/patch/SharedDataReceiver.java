/*
 * Receives client packets on one channel and applies them to the static maps in TrainStateClass on
 * the server thread. When the first string is not "Request", the packet carries a train id and a
 * float value, which handlePacket echoes back and stores. "Request" packets carry a request type,
 * an id and an optional typed body. The handlePacketRequest overloads record these in
 * RequestProcess, then either store data or answer the player through SharedDataSenderServer.
 */
package nest.addon.mtrante.patch;

import java.util.Objects;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class SharedDataReceiver {
    /**
     * The client must send on this same namespace and path, or its packets never reach this
     * receiver.
     */
    public static final class_2960 CHANNEL_ID = new class_2960("nest-mtrante-patch", "shared_data_from_client");

    public static void register() {
        // The buffer is read fully inside the callback, and only plain values are captured for
        // server.execute, so the handlers that touch the shared maps run on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(CHANNEL_ID, (server, player, handler, buf, responseSender) -> {
            String type = buf.method_19772();
            // Value packet layout is: type string, long id, float value. The read order must match
            // the sender's write order.
            if (!Objects.equals(type, "Request")) {
                long id = buf.readLong();
                float value = buf.readFloat();
                server.execute(() -> handlePacket(server, player, type, id, value));
            } else {
                // Request layout is: "Request", request-type string, long id, then a marker
                // string. When the marker is "==BODY==", a body-type string and the body follow.
                String requestType = buf.method_19772();
                long id = buf.readLong();
                String bodyMarker = buf.method_19772();
                if (bodyMarker.equals("==BODY==")) {
                    String bodyType = buf.method_19772();
                    // A body type other than String, Long or Boolean reads nothing further and
                    // leaves body null. The handler then matches no branch but still updates
                    // RequestProcess.
                    Object body = null;
                    if (bodyType.equals("String")) {
                        body = buf.method_19772();
                    } else if (bodyType.equals("Long")) {
                        body = buf.readLong();
                    } else if (bodyType.equals("Boolean")) {
                        body = buf.readBoolean();
                    }
                    // Copies body into a final local so the lambda can capture it.
                    Object finalBody = body;
                    server.execute(() -> handlePacketRequest(server, player, type, requestType, id, bodyType, finalBody));
                }
                server.execute(() -> handlePacketRequest(server, player, type, requestType, id));
            }
        });
    }

    /**
     * Overwrites the static RequestProcess fields on each call, so they reflect only the latest
     * request, then raises the update flag.
     */
    private static void handlePacketRequest(MinecraftServer server, class_3222 player, String type, String requestType, long id, String bodyType, Object body) {
        RequestProcess.type = type;
        RequestProcess.requestType = requestType;
        RequestProcess.id = id;
        RequestProcess.update = true;


        // Each branch also checks the body type, so the following cast matches the object that was
        // decoded.
        if (requestType.equals("setRouteIdToServer") && bodyType.equals("Long")) {
            TrainStateClass.routeIdSave.put(id, (long) body);
        }

        if (requestType.equals("executeScript") && bodyType.equals("String")) {

            // The script is registered only when the serverScriptingStatus config flag is on and
            // player.method_5687(4) returns true. Otherwise a message goes to stderr.
            if (MTRANTENESTPatch.config.serverScriptingStatus && player.method_5687(4)) {
                ServerScripting.registerScript(id, (String) body);
            } else {
                System.err.println("Server Scripting: disallowed");
            }
        }

        if (requestType.equals("setCouplingMode") && bodyType.equals("Long")) {
            TrainStateClass.couplingMode.put(id, (Long) body);

            // The reply echoes the stored coupling mode back to the sender.
            SharedDataSenderServer.sendResponseLong(player, requestType, id, (Long) body);
        }
    }

    private static void handlePacket(MinecraftServer server, class_3222 player, String type, long id, float value) {
        // The value is echoed to the player before any map update, for every type, including ones
        // matched by no branch below.
        SharedDataSenderServer.send(player, type, id, value);

        if (Objects.equals(type, "speed")) {
            TrainStateClass.CustomSpeedHashMap.put(id, value);
        }

        if (Objects.equals(type, "accel")) {
            TrainStateClass.CustomAccelHashMap.put(id, value);
        }

        if (Objects.equals(type, "railSpeed")) {
            // A negative value clears the limit: -1 removes the id's entry, while 0 stores a zero
            // limit.
            if (value < 0) {
                TrainStateClass.CustomSpeedLimitHashMap.remove(id);
            } else {
                TrainStateClass.CustomSpeedLimitHashMap.put(id, value);
            }
        }

        if (Objects.equals(type, "atcSpeed")) {
            if (value < 0) {
                TrainStateClass.CustomATCLimitHashMap.remove(id);
            } else {
                TrainStateClass.CustomATCLimitHashMap.put(id, value);
            }
        }

        if (Objects.equals(type, "notch")) {
            // The cast truncates toward zero, e.g. 2.7 becomes 2 and -1.5 becomes -1.
            TrainStateClass.CustomNotchHashMap.put(id, (int) value);
        }

        if (Objects.equals(type, "door")) {
            // The door counts as true only when the truncated value is 1, so 1.0 and 1.9 give
            // true, while 0 and 2.0 give false.
            TrainStateClass.CustomDoorStateHashMap.put(id, ((int) value) == 1);
        }
    }

    private static void handlePacketRequest(MinecraftServer server, class_3222 player, String type, String requestType, long id) {
        RequestProcess.type = type;
        RequestProcess.requestType = requestType;
        RequestProcess.id = id;
        RequestProcess.update = true;

        if (requestType.equals("getBlockDistance")) {
            // Both index lookups reply -1 when the map has no entry for the id.
            SharedDataSenderServer.sendResponseInteger(player, "getBlockDistance", id, TrainStateClass.nextStoppingIndexHashMap.getOrDefault(id, -1));
        }

        if (requestType.equals("getNextPlatformIndex")) {
            SharedDataSenderServer.sendResponseInteger(player, "getNextPlatformIndex", id, TrainStateClass.nextPlatformIndexHashMap.getOrDefault(id, -1));
        }

        if (requestType.equals("allTrainPositions")) {
             SharedDataSenderServer.writeLongLongIntMap(player, "allTrainPositions", id, TrainStateClass.trainPositionsSiding);
        }

        // Removes the pairing state, pair data and coupling mode for the id, then replies 1
        // whether or not any entry existed.
        if (requestType.equals("Untangling")) {
            TrainStateClass.trainPairState.remove(id);
            TrainStateClass.trainPairData.remove(id);
            TrainStateClass.couplingMode.remove(id);
            SharedDataSenderServer.sendResponseInteger(player, "Untangling",id,1);
        }

        if (requestType.equals("requestTrainPairData")) {
            SharedDataSenderServer.writeLongLongMap(player, "requestTrainPairData", id, TrainStateClass.trainPairData);
        }
    }
}
