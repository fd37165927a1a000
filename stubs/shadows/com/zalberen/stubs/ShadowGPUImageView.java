package com.zalberen.stubs;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for the device's OpenGL renderer, which this host lacks (registered for every run in
 * robolectric.properties): GPUImage's filter view keeps the picture it is given and its capture
 * hands that picture back at the asked size, unfiltered.
 */
@Implements(GPUImageView.class)
public class ShadowGPUImageView extends ShadowViewGroup {

    private Bitmap mImage;

    @Implementation
    protected void setImage(Bitmap bitmap) {
        mImage = bitmap;
    }

    /**
     * Returns at once; GPUImage's capture blocks until its GL thread renders.
     */
    @Implementation
    protected Bitmap capture(int width, int height) {
        return Bitmap.createScaledBitmap(mImage, width, height, true);
    }
}
