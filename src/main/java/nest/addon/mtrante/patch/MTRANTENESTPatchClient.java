/*
 * Client entry point. On client init it starts loading the JavaCV dependencies on a background
 * thread. Without waiting for that load, it registers the client data receiver, the
 * positional-audio tick handler and the key events. Other code can check the load through isReady
 * or getDependencyLoadFuture.
 */
package nest.addon.mtrante.patch;

import java.util.concurrent.CompletableFuture;

import nest.addon.mtrante.patch.audio.Pcm3DAudio;
import nest.addon.mtrante.patch.event.KeyEvent;
import nest.addon.mtrante.patch.video.JavaCvDependencyManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(value = EnvType.CLIENT)
public class MTRANTENESTPatchClient implements ClientModInitializer {
	public static final String MOD_ID = "mtr-ante-nest-patch";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	private static CompletableFuture<Void> dependencyLoadFuture;

	@Override
	public void onInitializeClient() {
		LOGGER.info("Starting MTR-ANTE NEST Patch [Client]");
		// runAsync uses the common pool, so onInitializeClient returns before the download
		// finishes.
		dependencyLoadFuture = CompletableFuture.runAsync(() -> {
			try {
				JavaCvDependencyManager.getClassLoader();
				LOGGER.info("JavaCV dependencies are ready!");
			} catch (Exception e) {
				LOGGER.error("Failed to download JavaCV dependencies!", e);
				// Rethrowing makes the future complete exceptionally, which keeps isReady false
				// after a failed load.
				throw new RuntimeException(e);
			}
		});

		SharedDataReceiverClient.register();
		Pcm3DAudio.register();
		KeyEvent.register();
	}

	public static boolean isReady() {
		// Returns false before onInitializeClient has run (future still null), while loading is in
		// progress, and after a failure; it returns true only after a successful load.
		return dependencyLoadFuture != null && dependencyLoadFuture.isDone() && !dependencyLoadFuture.isCompletedExceptionally();
	}

	public static CompletableFuture<Void> getDependencyLoadFuture() {
		return dependencyLoadFuture;
	}
}
