/*
 * Checks the shared-data path between a train's wrapper and the server. Overrides set through
 * TrainWrapperExtension reach the TrainServer on the next tick. Requests come back in
 * ResponseProcess under the train id and request type. Coupling pairs two trains in
 * TrainStateClass. One Game runs all tests, so each test uses its own train ids.
 */
package nest.addon.mtrante.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import host.Game;
import mtr.data.RailType;
import mtr.data.TrainServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharedDataTest {
    static Game game;

    @BeforeAll
    static void start() throws Exception {
        game = Game.start();
    }

    /**
     * Rides the train and returns its wrapper, through which the test acts as the train's script.
     */
    static TrainWrapperExtension script(TrainServer train) {
        return (TrainWrapperExtension) (Object) game.ride(train);
    }

    @Test
    void overridesReachTheTrainAfterItsNextSimulation() {
        TrainServer train = game.addTrain(2001, 50);
        TrainWrapperExtension wrapper = script(train);
        wrapper.setSpeed(2001, 0.8F);
        wrapper.setAcceleration(2001, 0.05F);
        wrapper.setManualNotch(2001, 2);
        wrapper.setDoorState(2001, true);
        // Overrides take effect only when the game ticks, so every assertion follows game.tick().
        game.tick();
        assertEquals(0.8F, train.speed);
        assertEquals(0.05F, train.accelerationConstant);
        assertEquals(2, train.manualNotch);
        assertTrue(train.doorTarget);
        assertEquals(0.8F, wrapper.getServerResponse(2001, "speed"));
        // The door state comes back as a float, 1.0 for open.
        assertEquals(1.0F, wrapper.getServerResponse(2001, "door"));

        wrapper.setRailSpeed(2001, 0.1F);
        game.tick();
        assertEquals(0.1F, train.getRailSpeed(2));
        // A negative rail speed clears the custom limit, and rail 2 returns to the IRON rail
        // type's speed.
        wrapper.setRailSpeed(2001, -1);
        game.tick();
        assertEquals(RailType.IRON.maxBlocksPerTick, train.getRailSpeed(2));
    }

    @Test
    void requestsAreAnsweredUnderIdAndType() {
        TrainServer train = game.addTrain(2002, 30);
        train.blockedRails.add(5);
        TrainWrapperExtension wrapper = script(train);
        game.tick();
        // All four requests go out before a single tick. Each answer is kept under its own
        // "<id>_<type>" key, so none overwrites another.
        wrapper.getBlockDistance(2002);
        wrapper.sendRequestToServer(2002, "getNextPlatformIndex");
        wrapper.sendRequestToServer(2002, "allTrainPositions");
        wrapper.sendRequestToServer(2002, "requestTrainPairData");
        // No train 2099 is added, yet the route id is stored for that id.
        wrapper.sendRequestToServer(2099, "setRouteIdToServer", 9L);
        game.tick();
        assertEquals(4, wrapper.getServerResponse(2002, "getBlockDistance"));
        assertEquals(1, wrapper.getServerResponse(2002, "getNextPlatformIndex"));
        Map<?, ?> positions = (Map<?, ?>) wrapper.getServerResponse(2002, "allTrainPositions");
        assertEquals(1, ((Map<?, ?>) positions.get(50L)).get(2002L));
        assertTrue(wrapper.getServerResponse(2002, "requestTrainPairData") instanceof Map);
        assertEquals(9L, TrainStateClass.routeIdSave.get(2099L));
        // RequestProcess keeps only the most recent request, which here is the route id request
        // sent last.
        assertEquals("setRouteIdToServer", RequestProcess.requestType);
    }

    @Test
    void trainsCoupleWhenATailReachesAnotherTrain() {
        TrainServer leader = game.addTrain(3001, 60);
        TrainServer follower = game.addTrain(3002, 45);
        TrainWrapperExtension leading = script(leader);
        TrainWrapperExtension following = script(follower);
        // Mode 2 on the leader is echoed as setCouplingMode and sets its rail 3 speed. No pair
        // forms until a follower sets its mode too.
        leading.setLinkingMode(3001, 2);
        game.tick();
        assertEquals(2L, leading.getServerResponse(3001, "setCouplingMode"));
        assertEquals(2L, leading.getLinkingMode(3001));
        assertEquals(0.06944445F, leader.getRailSpeed(3));
        assertFalse(TrainStateClass.trainPairData.containsKey(3001L));

        // After the follower sets mode 1 and two ticks pass, leader 3001 is paired with follower
        // 3002 and the follower's mode resets to 0.
        following.setLinkingMode(3002, 1);
        game.tick();
        game.tick();
        assertEquals(3002L, TrainStateClass.trainPairData.get(3001L));
        assertEquals(0L, following.getLinkingMode(3002));
        game.tick();
        // Once paired, the follower copies the leader's speed and rail progress. Its route
        // position matches the leader's, stored under "3001_position_0_12".
        assertEquals(leader.speed, follower.speed);
        assertEquals(leader.railProgress, follower.railProgress);
        assertEquals(TrainStateClass.trainPos.get("3001_position_0_12"), follower.getRoutePosition(0, 12));

        // Unlinking removes the pair and answers Untangling with 1.
        leading.Unlinking(3001);
        game.tick();
        assertFalse(TrainStateClass.trainPairData.containsKey(3001L));
        assertEquals(1, leading.getServerResponse(3001, "Untangling"));
    }
}
