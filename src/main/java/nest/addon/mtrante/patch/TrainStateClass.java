/*
 * Holds the shared train data as public static maps, most of them keyed by the long id sent from
 * the client. SharedDataReceiver writes the Custom* maps, routeIdSave and couplingMode, and reads
 * the index, position and pairing maps to answer requests. The plain HashMaps have no locking, so
 * callers rely on running on one thread.
 */
package nest.addon.mtrante.patch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mtr.path.PathData;

import net.minecraft.class_243;

public class TrainStateClass {
    /**
     * Read by getBlockDistance and getNextPlatformIndex, which reply -1 for a missing id.
     */
    public static Map<Long, Integer> nextStoppingIndexHashMap = new HashMap<>();
    public static Map<Long, Integer> nextPlatformIndexHashMap = new HashMap<>();
    public static Map<Long, Float> CustomAccelHashMap = new HashMap<>();
    /**
     * Entries in both limit maps are removed when a negative value arrives, so an absent key means
     * no custom limit.
     */
    public static Map<Long, Float> CustomSpeedLimitHashMap = new HashMap<>();
    public static Map<Long, Float> CustomATCLimitHashMap = new HashMap<>();
    public static Map<Long, Float> CustomSpeedHashMap = new HashMap<>();
    /**
     * Stores notches truncated from the received float; door state is true only for a received
     * value of 1.
     */
    public static Map<Long, Integer> CustomNotchHashMap = new HashMap<>();
    public static Map<Long, Boolean> CustomDoorStateHashMap = new HashMap<>();
    public static Map<String, Float> RouteAccelHashMap = new HashMap<>();
    public static Map<String, Map<Integer, Float>> RouteSignalATCLimitSpeedHashMap = new HashMap<>();
    public static Map<Long, Boolean> ATCChanged = new HashMap<>();
    public static Map<Long, Long> routeIdSave = new HashMap<>();
    public static Map<Long, Map<Long, Integer>> trainPositions = new HashMap<>();
    public static Map<Long, Integer> trainPositions2 = new HashMap<>();
    /**
     * Sent whole to the client for an "allTrainPositions" request.
     */
    public static Map<Long, Map<Long, Integer>> trainPositionsSiding = new HashMap<>();
    /**
     * Cleared per id together with trainPairData and couplingMode by an "Untangling" request.
     */
    public static Map<Long, Map<String, Object>> trainPairState = new HashMap<>();
    public static Map<Long, Long> trainPairData = new HashMap<>();
    public static Map<String, class_243> trainPos = new HashMap<>();
    public static Map<Long, Long> couplingMode = new HashMap<>();


    public static Map<Long, List<Long>> allTrainRouteIds = new HashMap<>();
    public static Map<Long, class_243> trainAllPositions = new HashMap<>();
    public static Map<Long, Float> trainsSpeed = new HashMap<>();
    public static Map<Long, String> trainsNextStation = new HashMap<>();
    public static Map<Long, String> trainsLastStation = new HashMap<>();
    public static Map<Long, String> trainsCurrentRoute = new HashMap<>();


    public static Map<Long, Integer> trainNotchAddSubManager = new HashMap<>();

    public static Map<Long, List<PathData>> trainPathDataManager = new HashMap<>();

    public static Map<Long, List<Double>> trainDistancesManager = new HashMap<>();
}
