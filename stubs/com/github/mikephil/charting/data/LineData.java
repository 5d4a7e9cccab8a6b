// Stand-in for MPAndroidChart's LineData: the data sets one chart shows.
// getDataSets() is the stand-in's own, read by LineChart.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> mDataSets;

    public LineData(LineDataSet... sets) {
        mDataSets = Arrays.asList(sets);
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }
}
