// Stand-in for the train mod's server-side train: a rail is blocked while its index is in blockedRails (the
// signal blocks that other trains hold).
package mtr.data;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mtr.path.PathData;

public class TrainServer extends Train {
    public final Set<Integer> blockedRails = ConcurrentHashMap.newKeySet();

    public TrainServer(long id, long sidingId, TransportMode transportMode, int spacing, int trainCars, List<PathData> path,
                       List<Double> distances, float accelerationConstant) {
        super(id, sidingId, transportMode, spacing, trainCars, path, distances, accelerationConstant);
    }

    @Override
    protected boolean isRailBlocked(int index) {
        return blockedRails.contains(index);
    }

    @Override
    protected float getModelZOffset() {
        return 0;
    }
}
