// Stand-in for MPAndroidChart's LineChart: draws each data set as a line over a visible x
// window and reports the entry nearest a tap. No labels, animation or zoom.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

public class LineChart extends View {
    /**
     * The axes and legend are kept but never drawn, unlike MPAndroidChart, which draws axis labels
     * and a legend.
     */
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final PointF mPoint = new PointF();
    private Description mDescription;
    private LineData mData;
    private OnChartValueSelectedListener mListener;
    private float mVisibleXRangeMax;            // 0 means not set: show the whole data range
    private float mViewX = -Float.MAX_VALUE;    // the x the view was moved to
    // The visible window, worked out by updateWindow().
    private float mLeft;
    private float mRight;
    private float mBottom;
    private float mTop;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMax = maxXRange;
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * The description is only stored and never drawn, whereas MPAndroidChart draws its text on the
     * chart.
     */
    public void setDescription(Description description) {
        mDescription = description;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public void moveViewToX(float x) {
        mViewX = x;
        invalidate();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data nothing is drawn, whereas MPAndroidChart shows a no-data message when no
        // data is set.
        if (!updateWindow()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        // Only lines are drawn here, while MPAndroidChart by default also draws circles at the
        // entries and their value labels.
        for (LineDataSet set : mData.getDataSets()) {
            List<Entry> entries = set.getEntries();
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * density);
            mPath.reset();
            for (int i = 0; i < entries.size(); i++) {
                toPixels(entries.get(i), mPoint);
                if (i == 0) {
                    mPath.moveTo(mPoint.x, mPoint.y);
                } else {
                    mPath.lineTo(mPoint.x, mPoint.y);
                }
            }
            if (entries.size() == 1) {
                // A single entry makes no line, so it is drawn as a dot.
                canvas.drawPoint(mPoint.x, mPoint.y, mPaint);
            } else {
                canvas.drawPath(mPath, mPaint);
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taking ACTION_DOWN keeps the rest of the gesture coming here; the tap counts on UP.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && mListener != null) {
            // A tap only calls the listener and draws no highlight, unlike MPAndroidChart, which
            // marks the selected value.
            selectNearest(event.getX(), event.getY());
        }
        return true;
    }

    private void selectNearest(float x, float y) {
        Entry nearest = null;
        int nearestSet = -1;
        float best = Float.MAX_VALUE;
        if (updateWindow()) {
            List<LineDataSet> sets = mData.getDataSets();
            for (int i = 0; i < sets.size(); i++) {
                for (Entry e : sets.get(i).getEntries()) {
                    if (!isVisible(e)) {
                        continue;
                    }
                    toPixels(e, mPoint);
                    float dx = mPoint.x - x;
                    float dy = mPoint.y - y;
                    if (dx * dx + dy * dy < best) {
                        best = dx * dx + dy * dy;
                        nearest = e;
                        nearestSet = i;
                    }
                }
            }
        }
        if (nearest == null) {
            mListener.onNothingSelected();
        } else {
            mListener.onValueSelected(nearest, new Highlight(nearest.getX(), nearestSet));
        }
    }

    // Works out the visible window: x from the moved-to x (at least the data's smallest x) over
    // the visible range; y between the visible entries' smallest and largest y, plus a margin.
    // Returns false when no entry is visible.
    private boolean updateWindow() {
        if (mData == null) {
            return false;
        }
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry e : set.getEntries()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
            }
        }
        if (minX > maxX) {
            return false;
        }
        mLeft = Math.max(mViewX, minX);
        mRight = mLeft + (mVisibleXRangeMax > 0 ? mVisibleXRangeMax : maxX - minX);
        // The y range fits only the visible entries, which MPAndroidChart does only when
        // auto-scaling is switched on.
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets()) {
            for (Entry e : set.getEntries()) {
                if (isVisible(e)) {
                    minY = Math.min(minY, e.getY());
                    maxY = Math.max(maxY, e.getY());
                }
            }
        }
        if (minY > maxY) {
            return false;
        }
        float margin = maxY > minY ? (maxY - minY) * 0.05f : 1f;
        mBottom = minY - margin;
        mTop = maxY + margin;
        return true;
    }

    private boolean isVisible(Entry e) {
        return e.getX() >= mLeft && e.getX() <= mRight;
    }

    // The one mapping from data to pixels, used by both drawing and tapping.
    private void toPixels(Entry e, PointF out) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float xSpan = mRight - mLeft;
        out.x = getPaddingLeft() + (xSpan > 0 ? (e.getX() - mLeft) / xSpan * width : width / 2);
        out.y = getPaddingTop() + (mTop - e.getY()) / (mTop - mBottom) * height;
    }
}
