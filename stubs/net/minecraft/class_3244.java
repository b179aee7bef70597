// Stand-in for Minecraft's ServerPlayNetworkHandler (intermediary class_3244): handed to packet receivers.
package net.minecraft;

public class class_3244 {
}
