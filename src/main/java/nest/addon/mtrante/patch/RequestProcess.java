package nest.addon.mtrante.patch;

/**
 * The last request that the server received from a client.
 */
public class RequestProcess {
    public static String type;
    public static String requestType;
    public static long id;
    public static boolean update;
}
