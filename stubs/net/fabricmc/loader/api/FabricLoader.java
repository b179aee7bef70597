// Stand-in for Fabric Loader's FabricLoader: the config folder (config/ under the game's folder, the system
// property game.dir, else ./run) and the ids of the mods that the start (host.Game) loaded.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    public final Set<String> loadedMods = ConcurrentHashMap.newKeySet();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of(System.getProperty("game.dir", "run"), "config");
    }

    public boolean isModLoaded(String id) {
        return loadedMods.contains(id);
    }
}
