/*
 * Extends the Train simulation through static maps in TrainStateClass keyed by train id, which
 * other code fills to steer a train and reads to observe it. At the start of simulateTrain a
 * queued path and distance list can replace the train's path. At the end the train publishes
 * speed, stations, rail positions and stopping indices, then applies one-shot overrides, automatic
 * coupling, pair mirroring and notch requests, in that order. getRoutePosition records car
 * positions into trainPos, which the coupling check reads, and returns a partner's positions once
 * paired. getRailSpeed lets coupling mode and custom limits replace the rail's own limit.
 */
package nest.addon.mtrante.patch.mixin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import mtr.data.DataCache;
import mtr.data.Depot;
import mtr.data.RailType;
import mtr.data.RailwayData;
import mtr.data.Route;
import mtr.data.Station;
import mtr.data.Train;
import mtr.data.TransportMode;
import mtr.path.PathData;

import nest.addon.mtrante.network.ServerReceiver;
import nest.addon.mtrante.patch.MTRANTENESTPatch;
import nest.addon.mtrante.patch.TrainStateClass;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_243;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Train.class)
public abstract class TrainMixin {
    @Shadow(remap = false)
    protected float speed;

    @Shadow(remap = false)
    protected boolean doorTarget;

    @Shadow(remap = false)
    protected int manualNotch;

    /**
     * Mutable because the HEAD injection assigns a new list to it.
     */
    @Shadow(remap = false)
    @Final
    @Mutable
    protected List<PathData> path;

    @Shadow(remap = false)
    protected abstract boolean isRailBlocked(int index);

    /**
     * Mutable because the TAIL injection reassigns it from route and custom acceleration maps.
     */
    @Shadow(remap = false)
    @Final
    @Mutable
    protected float accelerationConstant;

    @Shadow(remap = false)
    protected int nextPlatformIndex;

    @Shadow(remap = false)
    protected int nextStoppingIndex;

    @Shadow(remap = false)
    protected double railProgress;

    @Shadow(remap = false)
    protected long sidingId;

    @Shadow(remap = false)
    protected abstract double getRailProgress(int car, int trainSpacing);

    @Shadow(remap = false)
    protected abstract float getModelZOffset();

    @Shadow(remap = false)
    protected boolean reversed;

    @Shadow(remap = false)
    @Final
    @Mutable
    protected List<Double> distances;
    /**
     * Read in getRoutePosition for the vertical rail offset added to each position.
     */
    @Shadow(remap = false)
    @Final
    @Mutable
    protected TransportMode transportMode;
    /**
     * Set from the simulateTrain argument at the start of every call.
     */
    private class_1937 world;

    @Inject(method = "simulateTrain", at = @At("HEAD"))
    private void injectSimulateTrainHEAD(class_1937 world, float ticksElapsed, Depot depot, CallbackInfo ci) {
        this.world = world;
        try {
            Train train = (Train) (Object) this;

            // Only a queued entry triggers a replacement; a key mapped to null passes this check
            // and is caught by the null test below.
            if (!TrainStateClass.trainPathDataManager.containsKey(train.id)) {
                return;
            }

            List<PathData> pathData = TrainStateClass.trainPathDataManager.get(train.id);
            List<Double> distances = TrainStateClass.trainDistancesManager.get(train.id);

            if (pathData == null) {
                MTRANTENESTPatch.LOGGER.error("path is null (train: {})", train.id);
                return;
            }
            if (pathData.isEmpty()) {
                MTRANTENESTPatch.LOGGER.error("Refusing to apply empty path to train {}", train.id);
                return;
            }
            // Both lists must line up one to one, e.g. five PathData entries need five distances;
            // on a mismatch the queued entries stay, so the error repeats every tick until they
            // are replaced.
            if (distances != null && distances.size() == pathData.size()) {
                // Copied into new lists so later changes to the queued lists do not reach the
                // train.
                path = new ArrayList<>(pathData);
                this.distances = new ArrayList<>(distances);
                // Queued entries are removed only after a successful replacement.
                TrainStateClass.trainPathDataManager.remove(train.id);
                TrainStateClass.trainDistancesManager.remove(train.id);
            } else {
                MTRANTENESTPatch.LOGGER.error("Invalid distances for train {}", train.id);
            }
        } catch (Exception e) {
            // Exceptions are printed and simulateTrain still runs.
            e.printStackTrace();
        }
    }

    @Inject(method = "simulateTrain", at = @At("TAIL"))
    private void injectSimulateTrainTAIL(class_1937 world, float ticksElapsed, Depot depot, CallbackInfo ci) {
        // Stays 0 when the train has no saved route or the scan below never sets it.
        int nestNextStoppingIndex = 0;
        try {
            Train train = (Train) (Object) this;
            // Start index for the platform search and the value stored as this train's position.
            int currentRailIndex = train.getIndex(0, train.spacing, true);
            // Route, station and position bookkeeping runs only when world.method_8608() is false;
            // the override, coupling and notch steps after this block run either way.
            if (!world.method_8608()) {

                DataCache dataCache = RailwayData.getInstance(world).dataCache;
                TrainStateClass.trainsSpeed.put(train.id, speed);

                AtomicLong nextStationId = new AtomicLong(-1L);
                AtomicReference<String> lastStationName = new AtomicReference<>("");
                try {
                    // Routes are scanned in depot order; once a platform is found, the check at
                    // the top of the platform loop stops every later route, so the first match
                    // wins.
                    depot.routeIds.forEach(routeIdEntry -> {
                        Route route = dataCache.routeIdMap.get(routeIdEntry);

                        // Check each platform in the route until one ahead of the train is found
                        for (Route.RoutePlatform routePlatform : route.platformIds) {
                            if (nextStationId.get() != -1L) break;
                            // Destination is the platform's custom destination, or, when that is
                            // empty, the name of the station holding the route's last platform.
                            lastStationName.set(routePlatform.customDestination.isEmpty() ? dataCache.platformIdToStation.get(route.getLastPlatformId()).name : routePlatform.customDestination);

                            // Looks for the platform among the rails from the current one to the
                            // end of the path; the local path shadows the field.
                            for (int j = currentRailIndex; j < train.path.size(); j++) {
                                PathData path = train.path.get(j);
                                if (routePlatform.platformId == path.savedRailBaseId) {
                                    nextStationId.set(routePlatform.platformId);
                                    TrainStateClass.trainsCurrentRoute.put(train.id, route.name);
                                    TrainStateClass.routeIdSave.put(train.id, route.id);
                                    break;
                                }
                            }
                        }
                    });
                    if (nextStationId.get() != -1L) {
                        Station nextStation = dataCache.platformIdToStation.get(nextStationId.get());
                        TrainStateClass.trainsLastStation.put(train.id, lastStationName.get());
                        TrainStateClass.trainsNextStation.put(train.id, nextStation.name);
                    }
                    if (nextStationId.get() != -1L) {
                        Station nextStation = dataCache.platformIdToStation.get(nextStationId.get());
                        TrainStateClass.trainsLastStation.put(train.id, lastStationName.get());
                        TrainStateClass.trainsNextStation.put(train.id, nextStation.name);
                        if (TrainStateClass.trainsCurrentRoute.get(train.id).contains("||")) {
                            String id = TrainStateClass.trainsCurrentRoute.get(train.id).split("\\|\\|")[1];
                            accelerationConstant = TrainStateClass.RouteAccelHashMap.getOrDefault(id, accelerationConstant);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // trainPositionsSiding maps siding id to a map of train id to current rail index.
                if (!TrainStateClass.trainPositionsSiding.containsKey(sidingId)) {
                    TrainStateClass.trainPositionsSiding.put(sidingId, new HashMap<>());
                }
                TrainStateClass.trainPositionsSiding.get(sidingId).put(train.id, currentRailIndex);
                TrainStateClass.trainPositions2.put(train.id, currentRailIndex);
                long routeId = 0L;

                // routeIdSave keeps the last route found, even from an earlier tick, since it is
                // not cleared here; 0 means no route.
                if (TrainStateClass.routeIdSave.containsKey(train.id)) {
                    routeId = TrainStateClass.routeIdSave.get(train.id);
                }

                if (routeId != 0L) {
                    if (!TrainStateClass.trainPositions.containsKey(routeId)) {
                        TrainStateClass.trainPositions.put(routeId, new HashMap<>());
                    }
                    TrainStateClass.trainPositions.get(routeId).put(train.id, currentRailIndex);
                    // Walks forward from the current rail; the first blocked rail ends the walk
                    // with the index before it, otherwise each step takes nextPlatformIndex when
                    // it lies inside the path. Example: current rail 3, next platform 8, rail 6
                    // blocked: i=3 and i=4 give 8, i=5 finds 6 blocked and gives 5.
                    for (int i = currentRailIndex; i < this.path.size(); i++) {
                        int checkIndex = i + 1;
                        if (this.isRailBlocked(checkIndex)) {
                            nestNextStoppingIndex = checkIndex - 1;
                            break;
                        }
                        if (this.nextPlatformIndex > 0 && this.nextPlatformIndex < this.path.size()) {
                            nestNextStoppingIndex = this.nextPlatformIndex;
                        }
                    }
                }

                // Published even when no route was saved, in which case it is 0.
                TrainStateClass.nextStoppingIndexHashMap.put(train.id, nestNextStoppingIndex);
                TrainStateClass.nextPlatformIndexHashMap.put(train.id, nextPlatformIndex);
            }
            // Each custom value applies for one tick and is then removed, so a caller must queue
            // it again to repeat it.
            if (TrainStateClass.CustomSpeedHashMap.containsKey(train.id)) {
                this.speed = TrainStateClass.CustomSpeedHashMap.get(train.id);
                TrainStateClass.CustomSpeedHashMap.remove(train.id);
            }
            if (TrainStateClass.CustomDoorStateHashMap.containsKey(train.id)) {
                this.doorTarget = TrainStateClass.CustomDoorStateHashMap.get(train.id);
                TrainStateClass.CustomDoorStateHashMap.remove(train.id);
            }
            if (TrainStateClass.CustomAccelHashMap.containsKey(train.id)) {
                this.accelerationConstant = TrainStateClass.CustomAccelHashMap.get(train.id);
                TrainStateClass.CustomAccelHashMap.remove(train.id);
            }
            if (TrainStateClass.CustomNotchHashMap.containsKey(train.id)) {
                this.manualNotch = TrainStateClass.CustomNotchHashMap.get(train.id);
                TrainStateClass.CustomNotchHashMap.remove(train.id);
            }

            // 自動聯掛：尾車位置與其他列車的車廂位置足夠接近時，將兩列車配對
            String myTailKey = train.id + "_position_" + (train.trainCars - 1) + "_" + train.spacing;
            class_243 myTail = TrainStateClass.trainPos.get(myTailKey);
            if (myTail != null) {
                Long myMode = TrainStateClass.couplingMode.get(train.id);

                // Only a train whose mode is set to something other than 0 or 1 looks for a
                // partner.
                if (myMode != null && myMode != 0L && myMode != 1L) {
                    String myPrefix = train.id + "_";
                    // Example: spacing 20 gives a contact distance of 9 and a squared threshold of
                    // 81, compared against method_1025 of the two positions.
                    double contactDistance = train.spacing / 2.0 - 1.0;
                    double thresholdSq = contactDistance * contactDistance;

                    for (Map.Entry<String, class_243> entry : TrainStateClass.trainPos.entrySet()) {
                        String key = entry.getKey();
                        // The "id_" prefix with its underscore skips only this train's own cars,
                        // so train 4 does not skip keys of train 42.
                        if (key.startsWith(myPrefix)) continue;

                        class_243 otherPos = entry.getValue();
                        if (otherPos == null) continue;
                        if (myTail.method_1025(otherPos) <= thresholdSq) {
                            // The partner id is the text before the first underscore; keys that do
                            // not parse are skipped.
                            int underscore = key.indexOf('_');
                            if (underscore <= 0) continue;

                            long pairedTrainId;
                            try {
                                pairedTrainId = Long.parseLong(key.substring(0, underscore));
                            } catch (Exception e) {
                                continue;
                            }
                            Long theirMode = TrainStateClass.couplingMode.get(pairedTrainId);
                            // A partner must have a mode that is not 2; both trains then get mode
                            // 0, the pairing is recorded only on this train, and the first match
                            // in the map's iteration order wins.
                            if (theirMode == null || theirMode == 2L) continue;
                            TrainStateClass.couplingMode.put(train.id, 0L);
                            TrainStateClass.couplingMode.put(pairedTrainId, 0L);
                            TrainStateClass.trainPairData.put(train.id, pairedTrainId);
                            break;
                        }
                    }
                }
            }

            // The train that recorded the pairing pushes its state into its partner's entry each
            // tick. The partner then copies those values below, so it mirrors this train.
            Long pairedTrainId = TrainStateClass.trainPairData.get(train.id);
            if (pairedTrainId != null) {
                Map<String, Object> map = TrainStateClass.trainPairState.get(pairedTrainId);
                if (map == null) {
                    // Sized for the eight values written below.
                    map = new HashMap<>(8);
                    TrainStateClass.trainPairState.put(pairedTrainId, map);
                }
                // The partner's getRoutePosition uses this id to look up this train's car
                // positions.
                map.put("trainId", train.id);
                map.put("speed", this.speed);
                map.put("doorTarget", this.doorTarget);
                map.put("accelerationConstant", this.accelerationConstant);
                map.put("nextStoppingIndex", this.nextStoppingIndex);
                map.put("nextPlatformIndex", this.nextPlatformIndex);
                map.put("railProgress", this.railProgress);
                map.put("manualNotch", this.manualNotch);
            }

            // The casts assume every key written above is present with the same boxed type.
            Map<String, Object> state = TrainStateClass.trainPairState.get(train.id);
            // Entries are not removed in this class, so the copy repeats every tick with the
            // latest values pushed, and because it runs after the one-shot overrides it replaces
            // any of them for speed, doors, acceleration and notch.
            if (state != null) {
                // 把同步資料套回來
                this.speed = (float) state.get("speed");
                this.doorTarget = (boolean) state.get("doorTarget");
                this.accelerationConstant = (float) state.get("accelerationConstant");
                this.nextStoppingIndex = (int) state.get("nextStoppingIndex");
                this.nextPlatformIndex = (int) state.get("nextPlatformIndex");
                this.manualNotch = (int) state.get("manualNotch");
                this.railProgress = (double) state.get("railProgress");
            }

            // Clears the last recorded position once the train is no longer on a route.
            if (TrainStateClass.trainAllPositions.containsKey(train.id) && !train.isOnRoute()) {
                TrainStateClass.trainAllPositions.remove(train.id);
            }
            // Apply the queued notch change for this train
            if (TrainStateClass.trainNotchAddSubManager.containsKey(train.id)) {
                // The queued change is added once, then clamped to -9..5 when manual_enchance is
                // loaded, else to -2..2; e.g. notch 1 plus 3 gives 4, clamped to 2 without that
                // mod.
                this.manualNotch = this.manualNotch + TrainStateClass.trainNotchAddSubManager.get(train.id);
                boolean manualEnchanceLoaded = FabricLoader.getInstance().isModLoaded("manual_enchance");
                if (manualEnchanceLoaded) {
                    if (this.manualNotch < -9) {
                        this.manualNotch = -9;
                    } else if (this.manualNotch > 5) {
                        this.manualNotch = 5;
                    }
                } else {
                    if (this.manualNotch < -2) {
                        this.manualNotch = -2;
                    } else if (this.manualNotch > 2) {
                        this.manualNotch = 2;
                    }
                }
                TrainStateClass.trainNotchAddSubManager.remove(train.id);
            }
            Integer notch;
            // Drains every queued request for this train; 1 and -1 each move one notch, other
            // values only clamp, and the continue statements just move on to the next poll.
            // Example without the mod: notch 2 with two +1 requests stays 2.
            while ((notch = ServerReceiver.pollNotch(train.id)) != null) {
                if (notch == 1) this.manualNotch = this.manualNotch + 1;
                else if (notch == -1) this.manualNotch = this.manualNotch - 1;
                boolean manualEnchanceLoaded = FabricLoader.getInstance().isModLoaded("manual_enchance");
                if (manualEnchanceLoaded) {
                    if (this.manualNotch < -9) {
                        this.manualNotch = -9;
                        continue;
                    } else if (this.manualNotch > 5) {
                        this.manualNotch = 5;
                        continue;
                    }
                } else {
                    if (this.manualNotch < -2) {
                        this.manualNotch = -2;
                        continue;
                    } else if (this.manualNotch > 2) {
                        this.manualNotch = 2;
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @reason 記錄各車廂位置；已聯掛時改用配對列車的車廂位置
     **/
    @Overwrite(remap = false)
    public class_243 getRoutePosition(int car, int trainSpacing) {
        Train train = (Train) (Object) this;
        // A is the progress shifted back by the whole train length, B the unshifted progress, both
        // floored at 0; e.g. progress 100, offset 0, spacing 20 and 3 cars give A = 40 and B =
        // 100.
        final double tempRailProgressA = Math.max(getRailProgress(car, trainSpacing) - getModelZOffset() - trainSpacing * train.trainCars, 0);
        final double tempRailProgressB = Math.max(getRailProgress(car, trainSpacing) - getModelZOffset(), 0);
        final int indexB = train.getIndex(tempRailProgressB, false);
        // Subtracting the distance before indexB turns overall progress into progress along that
        // one rail.
        final class_243 posB = path.get(indexB).rail.getPosition(tempRailProgressB - (indexB == 0 ? 0 : distances.get(indexB - 1))).method_1031(0, transportMode.railOffset, 0);

        final int indexA = train.getIndex(tempRailProgressA, false);
        final class_243 posA = path.get(indexA).rail.getPosition(tempRailProgressA - (indexA == 0 ? 0 : distances.get(indexA - 1))).method_1031(0, transportMode.railOffset, 0);
        // The stored value is the shifted position A, while B is what is returned.
        TrainStateClass.trainPos.put(train.id + "_position_" + car + "_" + trainSpacing, posA);
        if (car == 0 && train.isOnRoute()) {
            // Only car 0 on a route records the train's position in trainAllPositions.
            TrainStateClass.trainAllPositions.put(train.id, posB);
        }

        // A paired train returns its partner's stored position for the same car and spacing, or its
        // own position if the partner has not stored that one.
        if (TrainStateClass.trainPairState.containsKey(train.id)) {
            // The partner id comes from the pushed pair state; if the partner has no entry for
            // this car and spacing, B is used.
            Long trainId = (Long) TrainStateClass.trainPairState.get(train.id).get("trainId");
            return TrainStateClass.trainPos.getOrDefault(trainId + "_position_" + car + "_" + trainSpacing, posB);
        } else {
            return posB;
        }
    }

    @Overwrite(remap = false)
    public float getRailSpeed(int railIndex) {
        // 拿到當前 Train 容器
        Train train = (Train) (Object) this;
        // Any mode above 0, including the partner-seeking mode 2, forces this fixed speed; coupled
        // trains in mode 0 fall through.
        if (TrainStateClass.couplingMode.containsKey(train.id) && TrainStateClass.couplingMode.get(train.id) > 0L) {
            return 0.06944445F;
        }
        // A custom limit for the train replaces the rail's own limit.
        if (TrainStateClass.CustomSpeedLimitHashMap.containsKey(train.id)) {
            return TrainStateClass.CustomSpeedLimitHashMap.get(train.id);
        }

        final RailType thisRail = path.get(railIndex).rail.railType;
        final float railSpeed;

        // An accelerating rail gives its own maximum; otherwise the previous rail's maximum, or
        // the transport mode default, is used but never below the current speed, so such a rail
        // does not force a slowdown. Rail 0 compares with itself.
        if (thisRail.canAccelerate) {
            railSpeed = thisRail.maxBlocksPerTick;
        } else {
            final RailType lastRail = railIndex > 0 ? path.get(railIndex - 1).rail.railType : thisRail;
            railSpeed = Math.max(lastRail.canAccelerate ? lastRail.maxBlocksPerTick : RailType.getDefaultMaxBlocksPerTick(train.transportMode), speed);
        }

        return railSpeed;
    }

    /**
     * True only when the train is on a route and currently manual; any exception from those calls
     * gives false.
     */
    private boolean shouldFixSpeed(Train train) {
        try {
            return train.isOnRoute() && train.isCurrentlyManual();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks up the ATC limit stored for the given train id.
     */
    private float getATCSpeed(long id) {
        return TrainStateClass.CustomATCLimitHashMap.getOrDefault(id, null);
    }
}
