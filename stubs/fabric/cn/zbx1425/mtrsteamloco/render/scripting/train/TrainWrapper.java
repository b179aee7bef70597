// Stand-in for the train-scripting mod's TrainWrapper: what a train's script is handed, a holder of its train.
package fabric.cn.zbx1425.mtrsteamloco.render.scripting.train;

import mtr.data.TrainClient;

public class TrainWrapper {
    public final TrainClient train;

    public TrainWrapper(TrainClient train) {
        this.train = train;
    }
}
