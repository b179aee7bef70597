// Stand-in for Minecraft's PacketByteBuf (intermediary class_2540): a netty ByteBuf underneath; a string is
// written as its UTF-8 length, then its bytes.
package net.minecraft;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

public class class_2540 {
    private final ByteBuf parent;

    public class_2540(ByteBuf parent) {
        this.parent = parent;
    }

    /** A copy of the readable bytes, as the connection hands them on. */
    public class_2540 copy() { return new class_2540(parent.copy()); }

    public class_2540 method_10814(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        parent.writeInt(bytes.length);
        parent.writeBytes(bytes);
        return this;
    }

    public String method_19772() {
        byte[] bytes = new byte[parent.readInt()];
        parent.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public class_2540 writeLong(long value) { parent.writeLong(value); return this; }
    public class_2540 writeInt(int value) { parent.writeInt(value); return this; }
    public class_2540 writeFloat(float value) { parent.writeFloat(value); return this; }
    public class_2540 writeBoolean(boolean value) { parent.writeBoolean(value); return this; }
    public long readLong() { return parent.readLong(); }
    public int readInt() { return parent.readInt(); }
    public float readFloat() { return parent.readFloat(); }
    public boolean readBoolean() { return parent.readBoolean(); }
}
