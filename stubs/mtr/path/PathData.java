// Stand-in for the train mod's PathData: one rail of a train's path, and the platform or siding id of that
// rail (0 for a plain rail).
package mtr.path;

import mtr.data.Rail;

public class PathData {
    public final Rail rail;
    public final long savedRailBaseId;

    public PathData(Rail rail, long savedRailBaseId) {
        this.rail = rail;
        this.savedRailBaseId = savedRailBaseId;
    }
}
