// Stand-in for the loader's part of Fabric Loader: a java agent that boots the real Mixin library with
// host.MixinHostService, adds the mixin configs named by every fabric.mod.json on the class path, and
// weaves them into classes as they load. Logs go to stderr only (stdout belongs to the test runner).
package host;

import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class MixinAgent {
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/asm/", "com/google/", "host/", "org/junit/", "org/apache/maven/", "org/opentest4j/"};
    /** The first error met while weaving; the start refuses to run the game after one. */
    public static volatile Throwable failure;
    /** The descriptors (fabric.mod.json) of the mods on the class path, as the start loads them. */
    public static final List<JsonObject> MODS = new ArrayList<>();

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                MODS.add(mod);
                if (mod.has("mixins")) {
                    for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
                }
            }
        }
        IMixinTransformer transformer = MixinHostService.transformerFactory.createTransformer();
        transformer.transformClassBytes("host.Probe", "host.Probe", new byte[0]);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || redefined != null) return null;
                for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
                try {
                    String dotted = name.replace('/', '.');
                    return transformer.transformClassBytes(dotted, dotted, bytes);
                } catch (Throwable t) {
                    if (failure == null) failure = t;
                    System.err.println("Mixin failed on " + name + ": " + t);
                    t.printStackTrace();
                    return null;
                }
            }
        });
    }
}
