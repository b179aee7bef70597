// Stand-in for the train mod's ClientData: the trains that the client knows.
package mtr.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mtr.data.TrainClient;

public class ClientData {
    public static final Set<TrainClient> TRAINS = ConcurrentHashMap.newKeySet();
}
