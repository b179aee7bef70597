// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): handed to packet receivers.
package net.minecraft;

public class class_634 {
}
