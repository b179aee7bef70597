// Stand-in for the game and Fabric Loader's start: a single-player game (a server with its world and player,
// and a client on it) in one JVM. start() takes the fabric.mod.json of every mod that host.MixinAgent read, calls the mods' main
// entrypoints, then their client entrypoints, and checks that host.MixinAgent wove the mixins. The world has a
// depot whose route runs over two stations' platforms on a straight path of rails. main() is the README's start.
package host;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fabric.cn.zbx1425.mtrsteamloco.render.scripting.train.TrainWrapper;
import mtr.client.ClientData;
import mtr.data.DataCache;
import mtr.data.Depot;
import mtr.data.Rail;
import mtr.data.RailType;
import mtr.data.RailwayData;
import mtr.data.Route;
import mtr.data.Station;
import mtr.data.Train;
import mtr.data.TrainClient;
import mtr.data.TrainServer;
import mtr.data.TransportMode;
import mtr.path.PathData;
import nest.addon.mtrante.patch.TrainWrapperExtension;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

public class Game {
    public static final class_1792 DRIVER_KEY = class_2378.field_11142.register(new class_2960("mtr", "driver_key"), new class_1792());
    public static final long ROUTE_ID = 1;
    public static final long EAST_PLATFORM = 101;
    public static final long WEST_PLATFORM = 104;
    private static Game instance;

    public final MinecraftServer server = new MinecraftServer();
    public final class_1937 world = new class_1937(false);
    public final RailwayData railwayData = RailwayData.getInstance(world);
    public final class_310 client = new class_310(server);
    public final class_746 player = new class_746();
    public final Depot depot = new Depot();
    public final List<PathData> path = new ArrayList<>();
    public final List<Double> distances = new ArrayList<>();

    private Game() {
        class_3222 owner = new class_3222();
        owner.permissionLevel = 4; // the single-player world's owner, with cheats allowed
        server.players.add(owner);
        client.field_1724 = player;
        Route route = new Route(ROUTE_ID, "Line 1||express");
        route.platformIds.add(new Route.RoutePlatform(EAST_PLATFORM, ""));
        route.platformIds.add(new Route.RoutePlatform(WEST_PLATFORM, ""));
        depot.routeIds.add(ROUTE_ID);
        DataCache dataCache = railwayData.dataCache;
        dataCache.routeIdMap.put(ROUTE_ID, route);
        dataCache.platformIdToStation.put(EAST_PLATFORM, new Station("East"));
        dataCache.platformIdToStation.put(WEST_PLATFORM, new Station("West"));
        // Six rails of 20 blocks along x; rails 1 and 4 are the two platforms.
        for (int i = 0; i < 6; i++) {
            long platformId = i == 1 ? EAST_PLATFORM : i == 4 ? WEST_PLATFORM : 0;
            Rail rail = new Rail(new class_243(i * 20, 64, 0), new class_243(i * 20 + 20, 64, 0), platformId == 0 ? RailType.IRON : RailType.PLATFORM);
            path.add(new PathData(rail, platformId));
            distances.add(i * 20 + 20.0);
        }
    }

    public static synchronized Game start() throws Exception {
        if (instance != null) return instance;
        if (MixinHostService.transformerFactory == null) throw new IllegalStateException("Start the game with -javaagent:<the agent jar>");
        List<JsonObject> mods = MixinAgent.MODS;
        for (JsonObject mod : mods) FabricLoader.getInstance().loadedMods.add(mod.get("id").getAsString());
        Game game = new Game();
        game.client.openSound();
        for (Object entrypoint : entrypoints(mods, "main")) ((ModInitializer) entrypoint).onInitialize();
        for (Object entrypoint : entrypoints(mods, "client")) ((ClientModInitializer) entrypoint).onInitializeClient();
        Class.forName(Train.class.getName());
        Class.forName(TrainWrapper.class.getName());
        if (MixinAgent.failure != null) throw new IllegalStateException("A mixin failed to apply", MixinAgent.failure);
        instance = game;
        return game;
    }

    private static List<Object> entrypoints(List<JsonObject> mods, String kind) throws Exception {
        List<Object> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(kind)) continue;
            for (JsonElement name : all.getAsJsonArray(kind)) {
                entrypoints.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        return entrypoints;
    }

    /** A train of two 12-block cars on the path, its head railProgress blocks along it, running from the depot. */
    public TrainServer addTrain(long id, double railProgress) {
        TrainServer train = new TrainServer(id, 50, TransportMode.TRAIN, 12, 2, new ArrayList<>(path), new ArrayList<>(distances), 0.01F);
        train.railProgress = railProgress;
        railwayData.trains.put(train, depot);
        return train;
    }

    /** The player boards the train; answers the wrapper that the train's scripts are handed. */
    public TrainWrapper ride(Train train) {
        TrainClient trainClient = new TrainClient(train.id);
        trainClient.ridingPlayers.add(player);
        ClientData.TRAINS.add(trainClient);
        return new TrainWrapper(trainClient);
    }

    /** One game tick: the server runs its queued tasks and moves the trains, then the client tick ends. */
    public void tick() {
        server.tick();
        railwayData.simulateTrains(world);
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(client);
    }

    public static void main(String[] args) throws Exception {
        Game game = start();
        TrainServer train = game.addTrain(1001, 24);
        TrainWrapper wrapper = game.ride(train);
        for (int i = 0; i < 20; i++) game.tick();
        System.out.println("Before setSpeed: " + describe(train));
        ((TrainWrapperExtension) (Object) wrapper).setSpeed(train.id, 1.5F);
        game.tick();
        System.out.println("After setSpeed(" + train.id + ", 1.5): " + describe(train));
        game.client.closeSound();
        System.exit(0);
    }

    private static String describe(Train train) {
        return String.format("train %d speed %.3f blocks/tick, %.1f blocks along its path", train.id, train.speed, train.railProgress);
    }
}
