// Stand-in for the train mod's Route: its platforms in order, each with an optional custom destination.
package mtr.data;

import java.util.ArrayList;
import java.util.List;

public class Route {
    public final long id;
    public final String name;
    public final List<RoutePlatform> platformIds = new ArrayList<>();

    public Route(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getLastPlatformId() {
        return platformIds.isEmpty() ? 0 : platformIds.get(platformIds.size() - 1).platformId;
    }

    public static class RoutePlatform {
        public final long platformId;
        public final String customDestination;

        public RoutePlatform(long platformId, String customDestination) {
            this.platformId = platformId;
            this.customDestination = customDestination;
        }
    }
}
