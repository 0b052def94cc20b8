/*
 * Overlay view for scanning. It computes a centred square frame and draws a mask around it, a
 * border and recent result points. The points are kept as fractions of the frame, so they are
 * mapped onto the current frame rectangle every time the view draws.
 */
package com.melvitix.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.ResultPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描取景框：取景框外半透明遮罩，框线，以及解码时找到的定位点。
 *
 */
public class CaptureView extends View {

    // 遮罩颜色
    private static final int MASK_COLOR = 0x99000000;

    // 框线颜色
    private static final int FRAME_COLOR = 0xFF33CC33;

    // 定位点颜色
    private static final int POINT_COLOR = 0xC0FFFF00;

    // 最多保留的定位点数
    private static final int MAX_POINTS = 20;

    /**
     * One Paint is reused for every shape; onDraw resets its style and colour before each group.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private List<ResultPoint> resultPoints = new ArrayList<ResultPoint>();

    /**
     * Screen density, used to turn dp sizes into pixels for the stroke width and point radius.
     */
    private float density;

    public CaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * 取景框：居中的正方形，边长为视图短边的2/3。
     *
     * @return 取景框，视图坐标
     */
    public Rect getFrameRect() {
        // For example, a 1080 by 1920 view gives size 720, left 180 and top 600. It is 0 before
        // layout, when the width and height are still 0.
        int size = Math.min(getWidth(), getHeight()) * 2 / 3;
        int left = (getWidth() - size) / 2;
        int top = (getHeight() - size) / 2;
        return new Rect(left, top, left + size, top + size);
    }

    /**
     * 添加定位点。
     *
     * @param point 定位点，坐标为在取景框中所占宽高的比例（0~1）
     */
    public void addResultPoint(ResultPoint point) {
        // When there are more than MAX_POINTS points, the oldest is dropped, so the view shows the
        // 20 most recent. invalidate schedules a redraw.
        resultPoints.add(point);
        if (resultPoints.size() > MAX_POINTS) {
            resultPoints.remove(0);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        Rect frame = getFrameRect();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // The four strips are top full width, left and right beside the frame, and bottom full
        // width. They do not overlap, so the mask is never drawn twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp wide and centred on the frame edge.
        paint.setStrokeWidth(2 * density);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(frame, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(POINT_COLOR);
        for (ResultPoint point : resultPoints) {
            // A fraction maps to a pixel inside the frame: (0.25, 0.5) in a 720 frame at (180,
            // 600) is drawn at (360, 960) with a radius of 3 dp.
            canvas.drawCircle(frame.left + point.getX() * frame.width(), frame.top + point.getY() * frame.height(),
                    3 * density, paint);
        }
    }

}
