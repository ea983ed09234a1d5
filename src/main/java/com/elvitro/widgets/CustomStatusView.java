/*
 * Draws a spinning partial ring while loading and a full ring with a tick on success. loadLoading
 * and loadSuccess set the state and ask for a redraw; before either is called nothing is drawn,
 * and onDraw keeps scheduling frames only while loading.
 */
package com.elvitro.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A status mark: a turning arc while loading, a tick in a circle on success.
 */
public class CustomStatusView extends View {
    private static final int LOADING = 1;
    private static final int SUCCESS = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int status;
    private int angle;

    public CustomStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void loadLoading() {
        status = LOADING;
        invalidate();
    }

    public void loadSuccess() {
        status = SUCCESS;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke and inset scale with the smaller side: a 120 by 120 view gets a 10 px stroke and
        // an arc box from 10 to 110, so the stroke stays inside the view.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        paint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        if (status == LOADING) {
            paint.setColor(Color.rgb(255, 152, 0));
            canvas.drawArc(bounds, angle, 270, false, paint);
            // Each frame moves the 270 degree arc on by 12 degrees, so one turn takes 30 frames,
            // about 0.9 s at the 30 ms delay.
            angle = (angle + 12) % 360;
            postInvalidateDelayed(30);
        } else if (status == SUCCESS) {
            paint.setColor(Color.rgb(76, 175, 80));
            canvas.drawArc(bounds, 0, 360, false, paint);
            Path tick = new Path();
            tick.moveTo(getWidth() * 0.28f, getHeight() * 0.52f);
            tick.lineTo(getWidth() * 0.45f, getHeight() * 0.68f);
            tick.lineTo(getWidth() * 0.73f, getHeight() * 0.36f);
            canvas.drawPath(tick, paint);
        }
    }
}
