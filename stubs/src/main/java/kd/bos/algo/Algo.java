// Stand-in for the host platform's class: builds data sets from inputs, all in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** One data set of all the inputs' rows, with the first input's columns. */
    public DataSet createDataSet(Input[] inputs) {
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            rows.addAll(input.getRows());
        }
        return new DataSet(inputs[0].getRowMeta(), rows);
    }
}
