// Stand-in for MPAndroidChart's ComponentBase: stores the text colour the app sets.
package com.github.mikephil.charting.components;

public class ComponentBase {
    private int mTextColor;

    public void setTextColor(int color) {
        mTextColor = color;
    }
}
