package nest.addon.mtrante.patch.mixin.client;

import fabric.cn.zbx1425.mtrsteamloco.render.scripting.train.TrainWrapper;

import java.util.Objects;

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

    public void ext$setSpeed(long s, float speed) {
        SharedDataSender.send("speed", s, speed);
    }

    public void ext$setAcceleration(long s, float accel) {
        SharedDataSender.send("accel", s, accel);
    }

    public void ext$setRailSpeed(long s, float railspeed) {
        SharedDataSender.send("railSpeed", s, railspeed);
    }

    public void ext$setManualNotch(long s, int notch) {
        TrainStateClass.CustomNotchHashMap.put(s, notch);
        SharedDataSender.send("notch", s, notch);
    }

    public void ext$setDoorState(long s, boolean state) {
        TrainStateClass.CustomDoorStateHashMap.put(s, state);
        SharedDataSender.send("door", s, state ? 1.0f : 0.0f);
    }

    public void ext$getBlockDistance(long s) {
        SharedDataSender.sendRequest("getBlockDistance", s);
    }

    public void ext$sendRequestToServer(long s, String Type) {
        SharedDataSender.sendRequest(Type, s);
    }

    public void ext$sendRequestToServer(long s, String Type, long l) {
        SharedDataSender.sendRequest(Type, s, l);
    }

    public void ext$sendRequestToServer(long s, String Type, String l) {
        SharedDataSender.sendRequest(Type, s, l);
    }

    public Object ext$getServerResponse(long s, String key) {
        if (ResponseProcess.allDataMap.containsKey(Objects.toString(s) + "_" + key)) {
            return ResponseProcess.allDataMap.get(Objects.toString(s) + "_" + key);
        }
        return null;
    }

    public void ext$runServerScript(long s, String script) {
        SharedDataSender.sendRequest("executeScript", s, script);
    }

    public void ext$setLinkingMode(long s, long mode) {
        SharedDataSender.sendRequest("setCouplingMode", s, mode);
    }

    public Long ext$getLinkingMode(long s) {
        return TrainStateClass.couplingMode.getOrDefault(s, 0L);
    }

    public void ext$Unlinking(long s) {
        SharedDataSender.sendRequest("Untangling", s);
    }

    public Integer ext$getKeyEvent(long s) {
        if (KeyEvent.events.containsKey(s)) {
            return KeyEvent.events.remove(s);
        }
        return null;
    }
}
