// Stand-in for the train mod's client-side train: its id and the players riding it.
package mtr.data;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_746;

public class TrainClient {
    public final long id;
    public final Set<class_746> ridingPlayers = ConcurrentHashMap.newKeySet();

    public TrainClient(long id) {
        this.id = id;
    }

    public boolean isPlayerRiding(class_746 player) {
        return ridingPlayers.contains(player);
    }
}
