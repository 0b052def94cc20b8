// Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting.charts): it only draws its no-data text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Empty by default, unlike MPAndroidChart, whose default no-data text is "No chart data
     * available."
     */
    private String noDataText = "";

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    /**
     * 文字画在视图正中。
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float baseline = (getHeight() - paint.ascent() - paint.descent()) / 2f;
        canvas.drawText(noDataText, getWidth() / 2f, baseline, paint);
    }
}
