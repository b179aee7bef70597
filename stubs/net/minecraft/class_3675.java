// Stand-in for Minecraft's InputUtil (intermediary class_3675): its key type (class_307), keyboard keys
// being field_1668.
package net.minecraft;

public class class_3675 {
    public enum class_307 {
        field_1668
    }
}
