// Stand-in for Minecraft's Vec3d (intermediary class_243): an immutable 3D vector.
package net.minecraft;

public class class_243 {
    public final double field_1352;
    public final double field_1351;
    public final double field_1350;

    public class_243(double x, double y, double z) {
        field_1352 = x;
        field_1351 = y;
        field_1350 = z;
    }

    public double method_10216() { return field_1352; }
    public double method_10214() { return field_1351; }
    public double method_10215() { return field_1350; }

    public class_243 method_1031(double x, double y, double z) {
        return new class_243(field_1352 + x, field_1351 + y, field_1350 + z);
    }

    public double method_1025(class_243 other) {
        double dx = other.field_1352 - field_1352, dy = other.field_1351 - field_1351, dz = other.field_1350 - field_1350;
        return dx * dx + dy * dy + dz * dz;
    }
}
