// Stand-in for the train mod's TransportMode: the height of a vehicle above its rail and its default speed.
package mtr.data;

public enum TransportMode {
    TRAIN(1, 60);

    public final int railOffset;
    final int defaultSpeedKilometersPerHour;

    TransportMode(int railOffset, int defaultSpeedKilometersPerHour) {
        this.railOffset = railOffset;
        this.defaultSpeedKilometersPerHour = defaultSpeedKilometersPerHour;
    }
}
