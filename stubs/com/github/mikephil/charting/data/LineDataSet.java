// Stand-in for MPAndroidChart's LineDataSet: entries plus the line's look.
// The line width is in dp. getEntries(), getColor() and getLineWidth() are the stand-in's
// own, read by LineChart.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class LineDataSet {
    private final List<Entry> mEntries;
    private final String mLabel;
    private int mColor = Color.BLACK;
    private int mValueTextColor;
    private int mHighLightColor;
    private float mLineWidth = 1f;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    /** Largest x of the entries, or 0 when there are none. */
    public float getXMax() {
        float max = mEntries.isEmpty() ? 0f : -Float.MAX_VALUE;
        for (Entry e : mEntries) {
            max = Math.max(max, e.getX());
        }
        return max;
    }

    public List<Entry> getEntries() {
        return mEntries;
    }

    public int getColor() {
        return mColor;
    }

    public float getLineWidth() {
        return mLineWidth;
    }
}
