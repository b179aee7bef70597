// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a player on the server, with its
// network handler and operator permission level.
package net.minecraft;

public class class_3222 {
    public final class_3244 field_13987 = new class_3244();
    public int permissionLevel;

    /** hasPermissionLevel */
    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }
}
