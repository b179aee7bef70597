// Stand-in for the parent addon's ServerReceiver: the notch steps (+1 or -1) that drivers sent, queued per train.
package nest.addon.mtrante.network;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ServerReceiver {
    private static final Map<Long, Queue<Integer>> NOTCHES = new ConcurrentHashMap<>();

    public static void addNotch(long trainId, int step) {
        NOTCHES.computeIfAbsent(trainId, id -> new ConcurrentLinkedQueue<>()).add(step);
    }

    public static Integer pollNotch(long trainId) {
        Queue<Integer> steps = NOTCHES.get(trainId);
        return steps == null ? null : steps.poll();
    }
}
