// Stand-in for the train mod's DataCache: routes by id, and the station that each platform belongs to.
package mtr.data;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
    public final Map<Long, Route> routeIdMap = new HashMap<>();
    public final Map<Long, Station> platformIdToStation = new HashMap<>();
}
