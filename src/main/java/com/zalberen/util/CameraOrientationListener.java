package com.zalberen.util;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Remembers how the device is held, in steps of 90 degrees, while it is enabled.
 */
public class CameraOrientationListener extends OrientationEventListener {

    private int mRememberedOrientation;

    public CameraOrientationListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        // The value is unknown while the device lies flat; the last known value is kept then.
        if (orientation != ORIENTATION_UNKNOWN) {
            // Rounds to the nearest 90: 44 gives 0, 46 gives 90, and 350 gives 360, which becomes
            // 0.
            mRememberedOrientation = ((orientation + 45) / 90 * 90) % 360;
        }
    }

    /**
     * The last known orientation: 0, 90, 180 or 270 (0 until one is known).
     */
    public int getRememberedOrientation() {
        return mRememberedOrientation;
    }
}
