// Stand-in for Minecraft's ClientPlayerEntity (intermediary class_746): position, yaw, pitch and the item
// in the main hand, set by whoever moves the player.
package net.minecraft;

public class class_746 {
    public class_243 pos = new class_243(0, 0, 0);
    public float yaw;
    public float pitch;
    public class_1799 mainHand = new class_1799(new class_1792());

    public class_1799 method_6047() { return mainHand; }
    public class_243 method_19538() { return pos; }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
}
