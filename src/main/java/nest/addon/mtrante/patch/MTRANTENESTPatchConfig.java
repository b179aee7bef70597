/*
 * Reads the mod's settings as JSON from Fabric's config folder. On first run, when no file exists,
 * it writes the defaults there, pretty-printed.
 */
package nest.addon.mtrante.patch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The mod's settings, kept in config/mtr-ante-nest-patch.json. Server scripts run only when the server's owner
 * turns serverScriptingStatus on there.
 */
public class MTRANTENESTPatchConfig {
    public boolean serverScriptingStatus = false;

    public static MTRANTENESTPatchConfig load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(MTRANTENESTPatchClient.MOD_ID + ".json");
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try {
            if (Files.exists(file)) {
                // Gson builds the object through the no-argument constructor, so a key missing
                // from the file keeps its field initializer.
                return gson.fromJson(Files.readString(file), MTRANTENESTPatchConfig.class);
            }
            MTRANTENESTPatchConfig defaults = new MTRANTENESTPatchConfig();
            // Creates the config folder first, so writeString does not fail when the folder is
            // absent.
            Files.createDirectories(file.getParent());
            Files.writeString(file, gson.toJson(defaults));
            return defaults;
        } catch (IOException | JsonParseException e) {
            MTRANTENESTPatch.LOGGER.error("Cannot read {}, using the defaults", file, e);
            return new MTRANTENESTPatchConfig();
        }
    }
}
