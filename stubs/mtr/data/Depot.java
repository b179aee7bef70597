// Stand-in for the train mod's Depot: the routes its trains run, in order.
package mtr.data;

import java.util.ArrayList;
import java.util.List;

public class Depot {
    public final List<Long> routeIds = new ArrayList<>();
}
