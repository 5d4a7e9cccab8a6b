// Stand-in for MPAndroidChart's AxisBase: stores whether the axis draws labels.
package com.github.mikephil.charting.components;

public class AxisBase extends ComponentBase {
    private boolean mDrawLabels = true;

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }
}
