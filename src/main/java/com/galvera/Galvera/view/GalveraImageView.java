/*
 * Clips its drawing to a rounded rectangle of the given radius before the image is drawn.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view with rounded corners.
 */
public class GalveraImageView extends ImageView {
    private final Path clip = new Path();
    private int borderRadius;

    public GalveraImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBorderRadius(int px) {
        borderRadius = px;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of zero or less skips clipping; otherwise the path is rebuilt on each draw from
        // the current size, so a resize needs no extra call.
        if (borderRadius > 0) {
            clip.reset();
            clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), borderRadius, borderRadius, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        super.onDraw(canvas);
    }
}
