/*
 * Adds extra script-facing operations to TrainWrapper on the client. Mixin's @Implements with the
 * ext$ prefix makes each ext$ method the implementation of the matching TrainWrapperExtension
 * method on the target class. Setters and requests pass a train id plus a key or request type to
 * SharedDataSender, and the notch and door setters also record the value in TrainStateClass maps.
 * Reads come from shared static maps filled elsewhere: ResponseProcess.allDataMap for server
 * replies, TrainStateClass.couplingMode and KeyEvent.events.
 */
package nest.addon.mtrante.patch.mixin.client;

import fabric.cn.zbx1425.mtrsteamloco.render.scripting.train.TrainWrapper;

import nest.addon.mtrante.patch.ResponseProcess;
import nest.addon.mtrante.patch.SharedDataSender;
import nest.addon.mtrante.patch.TrainStateClass;
import nest.addon.mtrante.patch.TrainWrapperExtension;
import nest.addon.mtrante.patch.event.KeyEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.spongepowered.asm.mixin.Implements;
import org.spongepowered.asm.mixin.Interface;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(TrainWrapper.class)
@Environment(EnvType.CLIENT)
@Implements(@Interface(iface = TrainWrapperExtension.class, prefix = "ext$"))
public class TrainWrapperMixin {

    public void ext$setSpeed(long id, float speed) {
        SharedDataSender.send("speed", id, speed);
    }

    public void ext$setAcceleration(long id, float accel) {
        SharedDataSender.send("accel", id, accel);
    }

    public void ext$setRailSpeed(long id, float railSpeed) {
        SharedDataSender.send("railSpeed", id, railSpeed);
    }

    /**
     * Records the notch locally under the train id as well as sending it.
     */
    public void ext$setManualNotch(long id, int notch) {
        TrainStateClass.CustomNotchHashMap.put(id, notch);
        SharedDataSender.send("notch", id, notch);
    }

    public void ext$setDoorState(long id, boolean state) {
        TrainStateClass.CustomDoorStateHashMap.put(id, state);
        // The boolean is sent as a float: true sends 1.0f and false sends 0.0f.
        SharedDataSender.send("door", id, state ? 1.0f : 0.0f);
    }

    public void ext$getBlockDistance(long id) {
        SharedDataSender.sendRequest("getBlockDistance", id);
    }

    public void ext$sendRequestToServer(long id, String requestType) {
        SharedDataSender.sendRequest(requestType, id);
    }

    public void ext$sendRequestToServer(long id, String requestType, long body) {
        SharedDataSender.sendRequest(requestType, id, body);
    }

    public void ext$sendRequestToServer(long id, String requestType, String body) {
        SharedDataSender.sendRequest(requestType, id, body);
    }

    public Object ext$getServerResponse(long id, String requestType) {
        // Replies are keyed by id and request type joined with an underscore. For example, id 42
        // and "getBlockDistance" look up "42_getBlockDistance". Null means no reply is stored for
        // that pair.
        if (ResponseProcess.allDataMap.containsKey(id + "_" + requestType)) {
            return ResponseProcess.allDataMap.get(id + "_" + requestType);
        }
        return null;
    }

    public void ext$runServerScript(long id, String script) {
        SharedDataSender.sendRequest("executeScript", id, script);
    }

    public void ext$setLinkingMode(long id, long mode) {
        SharedDataSender.sendRequest("setCouplingMode", id, mode);
    }

    public Long ext$getLinkingMode(long id) {
        // A train with no recorded mode reports 0.
        return TrainStateClass.couplingMode.getOrDefault(id, 0L);
    }

    public void ext$Unlinking(long id) {
        SharedDataSender.sendRequest("Untangling", id);
    }

    public Integer ext$getKeyEvent(long id) {
        // Removing the entry means each stored key event can be read once; later calls return null
        // until another event is stored.
        if (KeyEvent.events.containsKey(id)) {
            return KeyEvent.events.remove(id);
        }
        return null;
    }
}
