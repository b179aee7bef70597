/*
 * Checks what happens to TrainServer on each tick through TrainStateClass's shared maps. It covers
 * queued path replacement, published stations, route and acceleration, the next stopping rail,
 * clamped notch changes, the head position map, positions for a coupled follower, and rail speed
 * limits. One Game serves the whole class, and its trains use distinct ids.
 */
package nest.addon.mtrante.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import host.Game;
import mtr.data.Depot;
import mtr.data.Rail;
import mtr.data.RailType;
import mtr.data.Route;
import mtr.data.TrainServer;
import mtr.data.TransportMode;
import mtr.path.PathData;
import nest.addon.mtrante.network.ServerReceiver;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_243;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TrainMixinTest {
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start();
    }

    @Test
    void aQueuedPathReplacesTheTrainsOnlyWithDistancesOfItsLength() {
        TrainServer train = game.addTrain(5001, 30);
        // The queued path has 3 entries but only 2 distances. The train keeps its 6-entry path,
        // and the queue stays for a later tick.
        TrainStateClass.trainPathDataManager.put(5001L, new ArrayList<>(game.path.subList(0, 3)));
        TrainStateClass.trainDistancesManager.put(5001L, List.of(20.0, 40.0));
        game.tick();
        assertEquals(6, train.path.size());
        assertTrue(TrainStateClass.trainPathDataManager.containsKey(5001L));

        // With 3 distances matching the 3 path entries, the path and distances are replaced and
        // the queued path is removed.
        TrainStateClass.trainDistancesManager.put(5001L, List.of(20.0, 40.0, 60.0));
        game.tick();
        assertEquals(3, train.path.size());
        assertEquals(List.of(20.0, 40.0, 60.0), train.distances);
        assertFalse(TrainStateClass.trainPathDataManager.containsKey(5001L));

        // Empty lists have matching lengths but leave the 3-entry path unchanged.
        TrainStateClass.trainPathDataManager.put(5001L, new ArrayList<>());
        TrainStateClass.trainDistancesManager.put(5001L, new ArrayList<>());
        game.tick();
        assertEquals(3, train.path.size());
    }

    @Test
    void stationsRouteAndRouteAccelerationArePublished() {
        // Route acceleration is keyed by route name, so train 5002 on "express" gets 0.03.
        TrainStateClass.RouteAccelHashMap.put("express", 0.03F);
        TrainServer train = game.addTrain(5002, 30);
        game.tick();
        assertEquals("East", TrainStateClass.trainsNextStation.get(5002L));
        assertEquals("West", TrainStateClass.trainsLastStation.get(5002L));
        // The current route is published as the line name and the route name joined by "||".
        assertEquals("Line 1||express", TrainStateClass.trainsCurrentRoute.get(5002L));
        assertEquals(Game.ROUTE_ID, TrainStateClass.routeIdSave.get(5002L));
        assertEquals(0.03F, train.accelerationConstant);

        // A depot serving route 2, whose only platform is West, gives next station West and last
        // station Airport. RouteAccelHashMap has no entry for this route, so acceleration stays
        // 0.01.
        Route airport = new Route(2, "Airport Line");
        airport.platformIds.add(new Route.RoutePlatform(Game.WEST_PLATFORM, "Airport"));
        game.railwayData.dataCache.routeIdMap.put(2L, airport);
        Depot depot = new Depot();
        depot.routeIds.add(2L);
        TrainServer toAirport = game.addTrain(5003, 30);
        game.railwayData.trains.put(toAirport, depot);
        game.tick();
        assertEquals("West", TrainStateClass.trainsNextStation.get(5003L));
        assertEquals("Airport", TrainStateClass.trainsLastStation.get(5003L));
        assertEquals(0.01F, toAirport.accelerationConstant);
    }

    @Test
    void nextStoppingIndexIsTheRailBeforeTheFirstBlockedOne() {
        TrainServer train = game.addTrain(5004, 30);
        game.tick();
        // With no rail blocked the next stopping index is 1. Blocking rail 4 makes it 3, the rail
        // before the blocked one.
        assertEquals(1, TrainStateClass.nextStoppingIndexHashMap.get(5004L));
        train.blockedRails.add(4);
        game.tick();
        assertEquals(3, TrainStateClass.nextStoppingIndexHashMap.get(5004L));
    }

    @Test
    void notchChangesAreClampedToTheLoadedModsRange() {
        TrainServer train = game.addTrain(5005, 30);
        // Without manual_enchance the notch stays in -2..2. Adding 5 gives 2, and six steps of -1
        // from 2 give -2, not -4.
        TrainStateClass.trainNotchAddSubManager.put(5005L, 5);
        game.tick();
        assertEquals(2, train.manualNotch);
        for (int i = 0; i < 6; i++) ServerReceiver.addNotch(5005, -1);
        game.tick();
        assertEquals(-2, train.manualNotch);

        // Adding the mod id to loadedMods widens the range. The finally removes it so later tests
        // see the narrow range.
        FabricLoader.getInstance().loadedMods.add("manual_enchance");
        try {
            // With the mod loaded, adding 10 to -2 stops at 5, and twenty steps of -1 from 5 stop
            // at -9.
            TrainStateClass.trainNotchAddSubManager.put(5005L, 10);
            game.tick();
            assertEquals(5, train.manualNotch);
            for (int i = 0; i < 20; i++) ServerReceiver.addNotch(5005, -1);
            game.tick();
            assertEquals(-9, train.manualNotch);
        } finally {
            FabricLoader.getInstance().loadedMods.remove("manual_enchance");
        }
    }

    @Test
    void theHeadPositionIsDroppedOnceTheTrainLeavesItsRoute() {
        TrainServer train = game.addTrain(5006, 30);
        game.tick();
        assertTrue(TrainStateClass.trainAllPositions.containsKey(5006L));
        // Taking the train off its route removes it from trainAllPositions on the next tick.
        train.isOnRoute = false;
        game.tick();
        assertFalse(TrainStateClass.trainAllPositions.containsKey(5006L));
    }

    @Test
    void aCoupledFollowerWithMoreCarsThanItsLeaderHasAPositionForEachCar() {
        game.addTrain(5008, 30);
        // The follower has 3 cars, indexes 0 to 2. The test checks that its last car, index 2,
        // still gets a route position while coupled.
        TrainServer follower = new TrainServer(5009, 50, TransportMode.TRAIN, 12, 3, new ArrayList<>(game.path), new ArrayList<>(game.distances), 0.01F);
        follower.railProgress = 40;
        game.railwayData.trains.put(follower, game.depot);
        TrainStateClass.trainPairData.put(5008L, 5009L);
        game.tick();
        assertNotNull(follower.getRoutePosition(2, 12));
    }

    @Test
    void railSpeedFollowsTheRailTypeUnlessACustomLimitIsSet() {
        // Rails are PLATFORM, IRON, PLATFORM, PLATFORM. Rail 0 gives the default speed, rails 1
        // and 2 the IRON speed, and rail 3 the default again.
        List<PathData> path = new ArrayList<>();
        for (RailType type : List.of(RailType.PLATFORM, RailType.IRON, RailType.PLATFORM, RailType.PLATFORM)) {
            path.add(new PathData(new Rail(new class_243(0, 0, 0), new class_243(10, 0, 0), type), 0));
        }
        TrainServer train = new TrainServer(5007, 0, TransportMode.TRAIN, 12, 1, path, List.of(10.0, 20.0, 30.0, 40.0), 0.01F);
        float defaultSpeed = RailType.getDefaultMaxBlocksPerTick(TransportMode.TRAIN);
        assertEquals(defaultSpeed, train.getRailSpeed(0));
        assertEquals(RailType.IRON.maxBlocksPerTick, train.getRailSpeed(1));
        assertEquals(RailType.IRON.maxBlocksPerTick, train.getRailSpeed(2));
        assertEquals(defaultSpeed, train.getRailSpeed(3));
        // With the train's speed at 2, rail 3 reports 2 instead of the default.
        train.speed = 2;
        assertEquals(2, train.getRailSpeed(3));
        // A custom limit set for id 5007 replaces the rail type's speed, even on the IRON rail.
        TrainStateClass.CustomSpeedLimitHashMap.put(5007L, 0.2F);
        assertEquals(0.2F, train.getRailSpeed(1));
    }
}
