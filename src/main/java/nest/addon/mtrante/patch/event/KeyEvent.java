/*
 * Registers ten client key bindings on numpad 0 to 9 and, at the end of each client tick, records
 * the pressed key's index against every train the player is riding while the held stack's item id
 * is mtr:driver_key. The results collect in the static events map as train id to key index.
 */
package nest.addon.mtrante.patch.event;

import java.util.HashMap;
import java.util.Map;

import mtr.client.ClientData;
import mtr.data.TrainClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class KeyEvent {
    /**
     * Train id to the index of the last recorded numpad key; a later press overwrites the earlier
     * one, and nothing here removes entries.
     */
    public static Map<Long, Integer> events = new HashMap<>();
    public static class_304[] KEYS = new class_304[10];

    public static void register() {
        int[] glfwKeys =
                new int[]{
                        GLFW.GLFW_KEY_KP_0,
                        GLFW.GLFW_KEY_KP_1,
                        GLFW.GLFW_KEY_KP_2,
                        GLFW.GLFW_KEY_KP_3,
                        GLFW.GLFW_KEY_KP_4,
                        GLFW.GLFW_KEY_KP_5,
                        GLFW.GLFW_KEY_KP_6,
                        GLFW.GLFW_KEY_KP_7,
                        GLFW.GLFW_KEY_KP_8,
                        GLFW.GLFW_KEY_KP_9
                };

        // Index i pairs glfwKeys[i] with the binding name ending in i, so KEYS[3] is numpad 3.
        for (int i = 0; i < KEYS.length; i++) {
            KEYS[i] = KeyBindingHelper.registerKeyBinding(
                    new class_304(
                            "MTR-NTE SCRIPTING KEY INPUT: NUMPAD " + i,
                            class_3675.class_307.field_1668,
                            glfwKeys[i],
                            "MTR3 Next Technology Addon"
                    )
            );
        }
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            class_746 player = client.field_1724;
            // Returning before the key loop leaves method_1436 uncalled for this tick.
            if (player == null) return;

            // 遍歷所有快捷鍵
            class_1799 stack = player.method_6047();
            // Looked up once per tick, before any key is checked.
            class_2960 id = class_2378.field_11142.method_10221(stack.method_7909());
            for (int keyIndex = 0; keyIndex < KEYS.length; keyIndex++) {
                // Repeats while method_1436 returns true; it is called even when no train matches,
                // so those results are consumed without being recorded.
                while (KEYS[keyIndex].method_1436()) {
                    for (TrainClient train : ClientData.TRAINS) {
                        if (id != null && id.toString().equals("mtr:driver_key")) {
                            if (train.isPlayerRiding(player)) {
                                events.put(train.id, keyIndex);
                            }
                        }
                    }
                }
            }
        });
    }
}
