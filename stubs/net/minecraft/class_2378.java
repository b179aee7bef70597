// Stand-in for Minecraft's Registry (intermediary class_2378): ids of registered entries; field_11142 holds
// the items.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2378<T> {
    public static final class_2378<class_1792> field_11142 = new class_2378<>();
    private final Map<T, class_2960> ids = new HashMap<>();

    public <V extends T> V register(class_2960 id, V value) {
        ids.put(value, id);
        return value;
    }

    public class_2960 method_10221(T value) {
        return ids.get(value);
    }
}
