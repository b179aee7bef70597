package nest.addon.mtrante.patch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server's answers on the client, by "<train id>_<request type>".
 */
public class ResponseProcess {
    public static final Map<String, Object> allDataMap = new ConcurrentHashMap<>();
}
