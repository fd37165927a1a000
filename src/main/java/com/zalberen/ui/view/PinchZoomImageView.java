/*
 * Draws its image through mMatrix under ScaleType.MATRIX. fitImage resets the matrix to fit the
 * drawable whenever the drawable or the view size changes, once both are known. Pinches scale
 * about the fingers' focus, capped so mZoom stays between 1 and MAX_ZOOM, and one-finger scrolls
 * translate. After each gesture step applyMatrix shifts the image back by edgeShift so it stays
 * over the view.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose image fits the view and can be zoomed with two fingers (up to MAX_ZOOM times)
 * and moved with one while zoomed.
 */
public class PinchZoomImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix mMatrix = new Matrix();
    private float mZoom = 1f;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mDragDetector;

    public PinchZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so the product stays in range: at mZoom 3 it may be 1/3 to
                // 4/3, so a gesture factor of 2 becomes 4/3 and mZoom ends at 4.
                float factor = Math.max(1f / mZoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / mZoom));
                mZoom *= factor;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mDragDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Scroll distances are old position minus new, so they are negated to move the
                // image with the finger.
                mMatrix.postTranslate(-dx, -dy);
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // The drag detector only sees events while no pinch runs, so a two-finger gesture does not
        // also pan.
        if (!mScaleDetector.isInProgress()) {
            mDragDetector.onTouchEvent(event);
        }
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }

    /**
     * Shows the whole image centred in the view, at zoom 1.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Before layout the size is 0; onSizeChanged calls this again once it is known.
        if (drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mZoom = 1f;
        setImageMatrix(mMatrix);
    }

    /**
     * Keeps the image over the view: an image smaller than the view is centred, a larger one
     * cannot be moved past its edges.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        // The shift is worked out from the image's bounds as the matrix now maps them.
        mMatrix.postTranslate(edgeShift(rect.left, rect.right, getWidth()), edgeShift(rect.top, rect.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float edgeShift(float start, float end, int size) {
        // Example: an image mapped to 10..310 in a 400-wide view gets (400-10-310)/2 = 40, moving
        // it to 50..350, centred.
        if (end - start <= size) {
            return (size - start - end) / 2;
        }
        if (start > 0) {
            return -start;
        }
        // A larger image showing a gap at its start is pulled back by -start, one short of the end
        // is pushed by size-end, otherwise left as is.
        return end < size ? size - end : 0;
    }
}
