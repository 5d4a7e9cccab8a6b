// Stand-in for MPAndroidChart's Description: stores the text the app sets.
package com.github.mikephil.charting.components;

public class Description {
    private String mText;

    public void setText(String text) {
        mText = text;
    }
}
