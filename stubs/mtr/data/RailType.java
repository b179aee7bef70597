// Stand-in for the train mod's RailType: a rail's speed limit in blocks per tick, and whether a train may
// accelerate on it (a platform rail may not).
package mtr.data;

public enum RailType {
    IRON(80, true),
    PLATFORM(80, false);

    public final float maxBlocksPerTick;
    public final boolean canAccelerate;

    RailType(int speedKilometersPerHour, boolean canAccelerate) {
        this.maxBlocksPerTick = toBlocksPerTick(speedKilometersPerHour);
        this.canAccelerate = canAccelerate;
    }

    public static float getDefaultMaxBlocksPerTick(TransportMode transportMode) {
        return toBlocksPerTick(transportMode.defaultSpeedKilometersPerHour);
    }

    private static float toBlocksPerTick(int kilometersPerHour) {
        return kilometersPerHour / 3.6F / 20;
    }
}
