package nest.addon.mtrante.patch;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs a train's server script (JavaScript) in a new scope of its own, where trainId is the train's id (a
 * java.lang.Long, as the mod's maps are keyed) and Java classes are reached through Packages, importClass and importPackage.
 */
public class ServerScripting {
    public static void registerScript(long id, String script) {
        Context context = Context.enter();
        try {
            context.setLanguageVersion(Context.VERSION_ES6);
            ImporterTopLevel scope = new ImporterTopLevel(context);
            ScriptableObject.putProperty(scope, "trainId", new NativeJavaObject(scope, id, Long.class));
            context.evaluateString(scope, script, "server_script_" + id, 1, null);
        } catch (RhinoException e) {
            MTRANTENESTPatch.LOGGER.error("Server script of train {} failed", id, e);
        } finally {
            Context.exit();
        }
    }
}
