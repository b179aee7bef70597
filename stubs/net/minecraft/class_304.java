// Stand-in for Minecraft's KeyBinding (intermediary class_304). Its static press() is the stand-in keyboard:
// it queues a press on every binding of that key, and method_1436 (wasPressed) drains them one by one.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    private static final List<class_304> ALL = new CopyOnWriteArrayList<>();
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.code = code;
        ALL.add(this);
    }

    public static void press(int code) {
        for (class_304 binding : ALL) {
            if (binding.code == code) binding.timesPressed++;
        }
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
}
