// Stand-in for the train mod's Train: a train of trainCars cars, spacing blocks apart, on a path of rails whose
// cumulative end distances are in distances; railProgress is the head's distance along the path.
// simulateTrain moves it toward getRailSpeed, finds the next platform rail ahead and asks getRoutePosition for
// each car.
package mtr.data;

import java.util.List;

import mtr.path.PathData;

import net.minecraft.class_1937;
import net.minecraft.class_243;

public abstract class Train {
    public final long id;
    public long sidingId;
    public final TransportMode transportMode;
    public final int spacing;
    public final int trainCars;
    public final List<PathData> path;
    public final List<Double> distances;
    public final float accelerationConstant;
    public float speed;
    public double railProgress;
    public boolean doorTarget;
    public boolean reversed;
    public int manualNotch;
    public int nextStoppingIndex;
    public int nextPlatformIndex;
    public boolean isOnRoute = true;
    public boolean isCurrentlyManual;

    protected Train(long id, long sidingId, TransportMode transportMode, int spacing, int trainCars, List<PathData> path,
                    List<Double> distances, float accelerationConstant) {
        this.id = id;
        this.sidingId = sidingId;
        this.transportMode = transportMode;
        this.spacing = spacing;
        this.trainCars = trainCars;
        this.path = path;
        this.distances = distances;
        this.accelerationConstant = accelerationConstant;
    }

    protected abstract boolean isRailBlocked(int index);

    protected abstract float getModelZOffset();

    public boolean isOnRoute() {
        return isOnRoute;
    }

    public boolean isCurrentlyManual() {
        return isCurrentlyManual;
    }

    public double getRailProgress(int car, int trainSpacing) {
        return railProgress - car * trainSpacing;
    }

    public int getIndex(int car, int trainSpacing, boolean roundDown) {
        return getIndex(getRailProgress(car, trainSpacing), roundDown);
    }

    /** The rail that a distance along the path lies on; on a rail's end, roundDown keeps that rail. */
    public int getIndex(double progress, boolean roundDown) {
        for (int i = 0; i < distances.size(); i++) {
            if (progress < distances.get(i) || roundDown && progress == distances.get(i)) return i;
        }
        return distances.size() - 1;
    }

    public class_243 getRoutePosition(int car, int trainSpacing) {
        double progress = Math.max(getRailProgress(car, trainSpacing) - getModelZOffset(), 0);
        int index = getIndex(progress, false);
        return path.get(index).rail.getPosition(progress - (index == 0 ? 0 : distances.get(index - 1)));
    }

    public float getRailSpeed(int railIndex) {
        return path.get(railIndex).rail.railType.maxBlocksPerTick;
    }

    public void simulateTrain(class_1937 world, float ticksElapsed, Depot depot) {
        if (path.isEmpty()) return;
        float railSpeed = getRailSpeed(getIndex(0, spacing, false));
        speed = speed < railSpeed ? Math.min(speed + accelerationConstant * ticksElapsed, railSpeed) : railSpeed;
        railProgress = Math.min(railProgress + speed * ticksElapsed, distances.get(distances.size() - 1));
        for (int i = getIndex(0, spacing, false); i < path.size(); i++) {
            if (path.get(i).savedRailBaseId != 0) {
                nextPlatformIndex = i;
                break;
            }
        }
        for (int car = 0; car < trainCars; car++) getRoutePosition(car, spacing);
    }
}
