/*
 * Sets up the mod on Fabric initialization: it logs a start message, loads the config from disk
 * and then registers SharedDataReceiver.
 */
package nest.addon.mtrante.patch;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTRANTENESTPatch implements ModInitializer {
	public static final Logger LOGGER = LoggerFactory.getLogger(MTRANTENESTPatchClient.MOD_ID);

	/**
	 * Holds the defaults until onInitialize replaces them with the loaded file, so
	 * serverScriptingStatus reads false before then. Each call to onInitialize reloads it.
	 */
	public static MTRANTENESTPatchConfig config = new MTRANTENESTPatchConfig();

	@Override
	public void onInitialize() {
		LOGGER.info("Starting MTR-ANTE NEST Patch");
		config = MTRANTENESTPatchConfig.load();
		SharedDataReceiver.register();
	}
}
