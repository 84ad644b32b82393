/*
 * ImageView drawn inside a circle (profile pictures). The circle is the largest one that fits the
 * view, centred.
 */
package com.zendaza.argo.Others;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RadiusImageView extends AppCompatImageView {

    private final Path clipPath = new Path();

    public RadiusImageView(Context context) {
        super(context);
    }

    public RadiusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipPath.reset();
        // The radius is half the shorter side: a 200x120 view gets a circle of radius 60 centred
        // at (100, 60), which cuts off the ends of the longer side.
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // save and restore limit the clip to the image that super.onDraw paints, and lift it
        // before anything else draws on the canvas.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
