// Stand-in for the train mod's RailwayData: one per world, with its data cache and its trains, each with the
// depot it runs from; simulateTrains moves them all one tick, in the order they were added.
package mtr.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_1937;

public class RailwayData {
    private static final Map<class_1937, RailwayData> INSTANCES = new WeakHashMap<>();
    public final DataCache dataCache = new DataCache();
    public final Map<Train, Depot> trains = new LinkedHashMap<>();

    public static synchronized RailwayData getInstance(class_1937 world) {
        return INSTANCES.computeIfAbsent(world, w -> new RailwayData());
    }

    public void simulateTrains(class_1937 world) {
        trains.forEach((train, depot) -> train.simulateTrain(world, 1, depot));
    }
}
