// Stand-in for the train mod's Rail: a straight rail from start to end.
package mtr.data;

import net.minecraft.class_243;

/**
 * Distance 10 along a 20-block rail gives its midpoint, by linear interpolation.
 */
public class Rail {
    public final RailType railType;
    private final class_243 start;
    private final class_243 end;

    public Rail(class_243 start, class_243 end, RailType railType) {
        this.start = start;
        this.end = end;
        this.railType = railType;
    }

    public double getLength() {
        return Math.sqrt(start.method_1025(end));
    }

    public class_243 getPosition(double distance) {
        double t = distance / getLength();
        return start.method_1031((end.method_10216() - start.method_10216()) * t, (end.method_10214() - start.method_10214()) * t,
                (end.method_10215() - start.method_10215()) * t);
    }
}
