package com.zalberen.ui.view.external;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Camera preview surface that keeps a height-to-width ratio: it takes the width it is given and
 * sets its height from the ratio, e.g. 0.75 for a 640x480 preview.
 */
public class CameraPreview extends SurfaceView {

    private double mAspectRatio;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        // Only a real change triggers a new layout.
        if (mAspectRatio != aspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A ratio of 0 (the default) or less keeps the size measured by super.
        if (mAspectRatio > 0) {
            int width = getMeasuredWidth();
            // The given height is ignored. A width of 1080 at 0.75 gives 810, and fractions are
            // truncated.
            setMeasuredDimension(width, (int) (width * mAspectRatio));
        }
    }
}
