/*
 * A full-screen camera screen for building a post: it opens the selected hardware camera, shows
 * its preview, and hands each captured or cropped image and each trimmed video to the hosting
 * activity through CameraListener. onResume and onPause drive the lifecycle; onResume either feeds
 * shared image URIs one at a time through the crop activity or opens the camera. startCamera then
 * runs orientation, size and flash setup before the preview starts, and the preview starts only
 * once both the camera and the surface exist. Gallery picks, crops and video trims leave and
 * return through onActivityResult. Both capture controls are disabled once three images are
 * attached.
 */
package com.zalberen.ui.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.zalberen.R;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.ImageService;
import com.zalberen.ui.activities.TrimVideoActivity;
import com.zalberen.ui.activities.YapCreationActivity;
import com.zalberen.ui.view.external.CameraPreview;
import com.zalberen.util.BitmapUtils;
import com.zalberen.util.CameraOrientationListener;
import com.zalberen.util.SavePictureAsyncTask;
import com.zalberen.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The class uses calls from newer API levels without per-call guards. Some of them, such as the
 * camera id lookups, are wrapped in manual SDK_INT checks.
 */
@SuppressLint("NewApi")
public class CameraFragment extends YapCreationFragment implements SurfaceHolder.Callback, Camera.PictureCallback, SavePictureAsyncTask.SaveListener {

    public static final int PICTURE_SIZE_MAX_WIDTH = 1280;
    public static final int PREVIEW_SIZE_MAX_WIDTH = 1280;
    public static final int PICTURE_QUALITY = 90;

    public static final String PROCESS_URIS = "shared_uris";

    /**
     * Request codes for startActivityForResult. onActivityResult tells each returning flow apart
     * by these values, so they must stay distinct.
     */
    public static final int CROP_CODE = 402;
    public static final int GALLERY_PICK_CODE = 22;
    public static final int VIDEO_PICK_CODE = 23;
    public static final int VIDEO_TRIM_CODE = 24;
    protected int mDefaultCameraId;
    protected int mCurrentCamera;
    /**
     * Holds either an Integer color or a Drawable, whichever the theme attribute resolved to.
     * restoreActionBarBackground branches on that type.
     */
    private Object previousActionBarBackground;

    public static CameraFragment newInstance() {
        return new CameraFragment();
    }

    /**
     * The URIs travel in the fragment arguments under PROCESS_URIS, so they survive re-creation of
     * the fragment. onCreate copies them into mShareUris.
     */
    public static CameraFragment newInstance(ArrayList<Uri> uri) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(PROCESS_URIS, uri);

        CameraFragment fragment = new CameraFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The attaching activity must implement this. onAttach casts to it without a check, so any
     * other activity throws ClassCastException there. The boolean passed to the picture and video
     * callbacks is true only for a fresh camera capture (onSave) and false for cropped or trimmed
     * results.
     */
    public interface CameraListener {
        public void onPictureTaken(boolean finished, Uri path);

        public void onVideoTaken(boolean finished, Uri path);

        public void onCameraError(String message);

        public ImageView getSwapCameraView();
    }

    protected Camera mCamera;
    protected SurfaceHolder mHolder;
    protected CameraPreview previewView;
    protected CameraOrientationListener orientationListener;
    protected CameraListener mListener;
    protected View mView;
    protected Camera.Size mPreviewSize, mBestPictureSize;
    protected int mDisplayOrientation;
    protected int mLayoutOrientation;
    protected int mNumberOfCameras;
    protected int mSwapCameraResource = R.drawable.icon_photo_section;
    /**
     * Set and cleared by the SurfaceHolder callbacks. startCameraPreview needs this to be true as
     * well as an open camera.
     */
    protected boolean mSurfaceCreated = false;
    protected int mPreviewMaxWidth = PREVIEW_SIZE_MAX_WIDTH;
    protected int mRotation = 0;
    /**
     * One-shot flag. When set, the next onResume clears it and skips camera start-up, so a return
     * that immediately launches another activity does not open the camera in between.
     */
    protected boolean mIsNewActivityStarted = false;
    /**
     * A value of -1 means no exact size was requested, and determineBestSize then falls back to a
     * 4:3 match.
     */
    protected int mDesiredWidth = -1, mDesiredHeight = -1;
    protected ProgressDialog mDialog;


    protected ImageButton mFlashButton;
    protected TextView mPickView;
    protected TextView mModeSwapView;
    protected ImageView mMainButtonView;
    protected ImageService.VideoSettings mVideoSettings;

    /**
     * A queue of shared images still to crop. Its head is removed each time a crop is launched.
     */
    protected List<Uri> mShareUris = new ArrayList<Uri>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.orientationListener = new CameraOrientationListener(activity);
        this.mListener = (CameraListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request is asynchronous, and mVideoSettings stays null until the response arrives.
        // Until then canUploadVideo returns false.
        getVideoSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mNumberOfCameras = Camera.getNumberOfCameras();
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            // Every back-facing camera overwrites the ids, so the last one found wins. If there is
            // no back camera, both ids keep their default of 0.
            for (int i = 0; i < mNumberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    mDefaultCameraId = i;
                    mCurrentCamera = i;
                }
            }
        } else {
            mNumberOfCameras = 1;
            mDefaultCameraId = 0;
            mCurrentCamera = 0;
        }

        if (getArguments() != null) {
            ArrayList<Uri> sharedUris = getArguments().getParcelableArrayList(PROCESS_URIS);

            if (sharedUris != null) {
                mShareUris.addAll(sharedUris);
            }
        }

        // This runs in onCreate, so the colour is applied only if mYapCreationActivity is already
        // set by then. onDestroy undoes it.
        setActionBarBackground();
    }

    @Override
    public void onDestroy() {
        restoreActionBarBackground();
        super.onDestroy();
    }

    private void setActionBarBackground() {
        if (mYapCreationActivity != null) {
            TypedValue typedValue = new TypedValue();
            mYapCreationActivity.getTheme().resolveAttribute(android.R.attr.actionBarItemBackground, typedValue, true);

            // Color attributes carry the color itself in data, while other attributes carry a
            // resource id that has to be loaded as a Drawable.
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                previousActionBarBackground = typedValue.data;
            } else {
                previousActionBarBackground = mYapCreationActivity.getResources().getDrawable(typedValue.resourceId);
            }

            mYapCreationActivity.getActionBarView().setBackgroundColor(getResources().getColor(R.color.camera_color_background));
        }
    }

    private void restoreActionBarBackground() {
        if (mYapCreationActivity != null && previousActionBarBackground != null) {
            if (previousActionBarBackground instanceof Drawable) {
                mYapCreationActivity.getActionBarView().setBackground((Drawable) previousActionBarBackground);
            } else if (previousActionBarBackground instanceof Integer) {
                // The stored value is already a color, not a resource id
                mYapCreationActivity.getActionBarView().setBackgroundColor((Integer) previousActionBarBackground);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_camera, container, false);
        initCommonViews();
        return mView;
    }

    protected void initCommonViews() {
        previewView = (CameraPreview) mView.findViewById(R.id.camera_preview);
        mHolder = previewView.getHolder();
        mHolder.addCallback(this);
        // Push-buffer surfaces are what the legacy Camera preview draws into on older platforms.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPreviewClick();
            }
        });

        mFlashButton = (ImageButton) mView.findViewById(R.id.flash_button);

        if (mFlashButton != null) {
            mFlashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swapFlash();
                }
            });
        }

        View swapCam = mView.findViewById(R.id.camera_switch);

        if (swapCam != null) {
            swapCam.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swapCamera();
                }
            });
        }

        mPickView = (TextView) mView.findViewById(R.id.pick_option);
        mPickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickExternalFile();
            }
        });

        mMainButtonView = (ImageView) mView.findViewById(R.id.camera_option);
        mMainButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMainButtonClick();
            }
        });

        mModeSwapView = (TextView) mView.findViewById(R.id.swap_option);
        mModeSwapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onModeSwapClick();
            }
        });
        // This runs before any video settings arrive, so at this point canUploadVideo is false.
        // onVideoSettingsNewConfig re-evaluates it later.
        updateModeSwapButton();
    }

    public void onPreviewClick() {
        requestAutoFocus();
    }

    public void onModeSwapClick() {
        if (mYapCreationActivity != null) {
            mYapCreationActivity.getHandler().addFragment(VideoFragment.newInstance());
        }
    }

    /**
     * The shutter is disabled while focusing and re-enabled in the callback only if fewer than
     * three images are attached. If mCamera is null or autoFocus fails, the exception is only
     * logged and the shutter stays disabled.
     */
    public void requestAutoFocus() {
        try {
            mMainButtonView.setEnabled(false);
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // The three-image limit of invalidateActionBar still holds after the focus.
                    mMainButtonView.setEnabled(mYapCreationActivity == null || mYapCreationActivity.getImageAdapter().getCount() < 3);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without the creation activity there is nowhere to put picked files or a video fragment,
        // so both controls are hidden and made inert.
        if (mYapCreationActivity == null) {
            mPickView.setVisibility(View.INVISIBLE);
            mModeSwapView.setVisibility(View.INVISIBLE);
            mModeSwapView.setOnClickListener(null);
            mPickView.setOnClickListener(null);
        }

        registerForImageUpdate();
    }

    /**
     * Crops one shared image per call. The crop result comes back through onActivityResult with
     * CROP_CODE, and the next onResume calls this again for the following URI. The loop stops when
     * the queue empties or three images are attached. For example, five shared URIs with none
     * attached give three crops, and then the remaining two are cleared.
     */
    private void handleShareUrisIfNeeded() {
        if (hasMoreImagesToProcess()) {
            Uri uri = mShareUris.get(0);

            startActivityForResult(BitmapUtils.generateCropIntent(getActivity(), uri), CROP_CODE);

            mShareUris.remove(0);
        } else {
            mShareUris.clear();
        }
    }

    public boolean hasMoreImagesToProcess() {
        // getYapCreationState is only reached once the activity check passes, because &&
        // short-circuits.
        return getActivity() instanceof YapCreationActivity && mShareUris.size() > 0 && getYapCreationState().attachedImages.size() < 3;
    }

    public void takePicture() {
        // The shutter is re-enabled in onPictureTaken. If no picture callback arrives, it stays
        // disabled until invalidateActionBar or onAttachedImageChanged sets it again.
        mMainButtonView.setEnabled(false);
        // Focus runs before every capture. The picture is taken in the focus callback whether or
        // not the focus succeeded; the shutter stays disabled until the picture arrives.
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                mCamera.takePicture(null, null, CameraFragment.this);
            }
        });
    }

    public void pickExternalFile() {
        pickImageFromGallery();
    }

    public void onMainButtonClick() {
        takePicture();
    }

    public void onResume() {
        super.onResume();

        // A return from the gallery pick that immediately launches the crop takes this branch, so
        // the camera is not opened between the two activities.
        if (mIsNewActivityStarted) {
            mIsNewActivityStarted = false;
        } else {
            invalidateActionBar();

            // Shared images take priority: while any remain, the camera is not opened at all. The
            // crop activity covers this screen, and the next onResume continues the queue.
            if (hasMoreImagesToProcess()) {
                handleShareUrisIfNeeded();
            } else {
                orientationListener.enable();
                try {
                    startCamera();
                } catch (Exception e) {
                    e.printStackTrace();
                    mMainButtonView.setEnabled(false);
                    mListener.onCameraError(e.getMessage());
                }
            }
        }
    }

    public void onPause() {
        super.onPause();
        // The camera is released on every pause, so other apps can use it and onResume can reopen
        // it cleanly.
        orientationListener.disable();
        stopCamera();
        revalidateActionBar();
    }

    /**
     * Shows the swap-camera control only when more than one camera exists, and applies the
     * three-image limit to both capture controls. The activity's Next button is hidden while this
     * screen is active, and revalidateActionBar shows it again on pause.
     */
    private void invalidateActionBar() {
        mListener.getSwapCameraView().setVisibility(mNumberOfCameras > 1 ? View.VISIBLE : View.GONE);
        mListener.getSwapCameraView().setImageResource(mSwapCameraResource);

        if (mYapCreationActivity != null) {
            BaseAdapter adapter = mYapCreationActivity.getImageAdapter();
            int imageCount = adapter.getCount();

            mPickView.setEnabled(imageCount < 3);
            mMainButtonView.setEnabled(imageCount < 3);

            ((YapCreationActivity.ActionBarHolder) mYapCreationActivity.getActionBarView().getTag()).mNextButton.setVisibility(View.GONE);
        }
    }

    private void revalidateActionBar() {
        mListener.getSwapCameraView().setVisibility(View.GONE);

        if (mYapCreationActivity != null) {
            ((YapCreationActivity.ActionBarHolder) mYapCreationActivity.getActionBarView().getTag()).mNextButton.setVisibility(View.VISIBLE);
        }
    }

    public void setPreviewDimensions(int width, int height) {
        // Stores height over width as the view's aspect ratio. For example, 640 wide by 480 high
        // gives 0.75, which is also the ratio used when either side is -1. The stored size steers
        // determineBestSize only on the next setupCamera.
        if (width == -1 || height == -1) {
            previewView.setAspectRatio(.75);
        } else {
            previewView.setAspectRatio(height * 1.0f / width);
        }

        mDesiredHeight = height;
        mDesiredWidth = width;
    }

    protected void startCamera() {
        // An already open camera is released first, because a second open of the same device
        // fails.
        if (mCamera != null) {
            stopCamera();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mCamera = Camera.open(mCurrentCamera);
        } else {
            mCamera = Camera.open();
        }

        // The order matters: setupCamera reads mDisplayOrientation and mLayoutOrientation from
        // determineDisplayOrientation, and the preview starts only after the parameters are set.
        determineDisplayOrientation();
        setupCamera();
        setFlashButtonState();
        startCameraPreview();
    }

    protected void stopCamera() {
        if (mCamera != null) {
            // The preview is stopped before release, and the field is set to null so that later
            // null checks treat the camera as closed.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Called from both startCamera and surfaceCreated. Whichever of the camera and the surface
     * becomes ready second actually starts the preview. Failures are only logged.
     */
    protected synchronized void startCameraPreview() {
        if (mSurfaceCreated && mCamera != null) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void determineDisplayOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(mCurrentCamera, cameraInfo);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result;

        // The front preview is mirrored, so its angle is taken the other way round. A front sensor
        // at 270 with display rotation 0 gives (270+0)%360=270, then (360-270)%360=90. A back
        // sensor at 90 with display rotation 90 gives (90-90+360)%360=0.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;
        } else {
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }

        mDisplayOrientation = result;
        // The raw display rotation in degrees is kept for the JPEG rotation in setupCamera.
        mLayoutOrientation = degrees;

        mCamera.setDisplayOrientation(result);
    }

    protected void setupCamera() {
        Camera.Parameters parameters = mCamera.getParameters();
        mPreviewSize = determineBestPreviewSize(parameters);
        mBestPictureSize = determineBestPictureSize(parameters);

        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        parameters.setPictureSize(mBestPictureSize.width, mBestPictureSize.height);

        // The saved-picture rotation adds the preview angle, the device orientation remembered by
        // the orientation listener, and the display rotation. For example, 90+0+0 gives 90 for a
        // back camera, and for a front camera 180 is added again, giving 270.
        mRotation = (mDisplayOrientation + orientationListener.getRememberedOrientation() + mLayoutOrientation) % 360;

        if (isFrontCamera()) {
            mRotation = (mRotation + 180) % 360;
        }

        parameters.setRotation(mRotation);
        mCamera.setParameters(parameters);
        setFlashButtonState();
    }

    private Camera.Size determineBestPreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        return determineBestSize(sizes, mPreviewMaxWidth);
    }

    private Camera.Size determineBestPictureSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        return determineBestSize(sizes, PICTURE_SIZE_MAX_WIDTH);
    }

    /**
     * Picks the widest supported size, no wider than widthThreshold, that either exactly matches
     * mDesiredWidth by mDesiredHeight or, when none is set, is 4:3 by integer division. For
     * example, 1280x960 gives 320==320 and is accepted, while 1280x720 gives 320 vs 240 and is
     * rejected. If nothing qualifies, the first listed size is returned. It returns null only when
     * the list is null or empty.
     */
    protected Camera.Size determineBestSize(List<Camera.Size> sizes, int widthThreshold) {
        Camera.Size bestSize = null;

        if (sizes != null && sizes.size() != 0) {
            for (Camera.Size currentSize : sizes) {

                boolean isDesiredRatio;

                if (mDesiredHeight != -1 && mDesiredWidth != -1) {
                    isDesiredRatio = currentSize.width == mDesiredWidth && currentSize.height == mDesiredHeight;
                } else {
                    isDesiredRatio = (currentSize.width / 4) == (currentSize.height / 3);
                }

                boolean isBetterSize = (bestSize == null) || currentSize.width > bestSize.width;
                boolean isWithinThreshold = currentSize.width <= widthThreshold;

                if (isDesiredRatio && isWithinThreshold && isBetterSize) {
                    bestSize = currentSize;
                }
            }

            return bestSize == null ? sizes.get(0) : bestSize;
        }

        return null;
    }

    public void onPictureTaken(byte[] data, Camera camera) {
        // The shutter comes back as soon as the JPEG arrives. The dialog stays up until the
        // background save reports through onSave or onError.
        mMainButtonView.setEnabled(true);
        mDialog = ProgressDialog.show(getActivity(), "", "Capturing...");

        SavePictureAsyncTask task = new SavePictureAsyncTask(getActivity(), this).withArray(data);
        task.execute();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        startCameraPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared. The camera itself is stopped by onPause.
        mSurfaceCreated = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A crop result goes straight to the listener as a non-final image. Cancelled or failed
        // results of any request code are ignored.
        if (requestCode == CROP_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            mListener.onPictureTaken(false, uri);
        }

        if (requestCode == GALLERY_PICK_CODE && resultCode == Activity.RESULT_OK) {
            // The flag makes the onResume that follows this result skip camera start-up, because
            // the crop activity is launched right away.
            mIsNewActivityStarted = true;
            Uri uri = data.getData();
            startActivityForResult(BitmapUtils.generateCropIntent(getActivity(), uri), CROP_CODE);
        }

        if (requestCode == VIDEO_PICK_CODE && resultCode == Activity.RESULT_OK) {
            performResolutionCheck(data.getData());
        }

        if (requestCode == VIDEO_TRIM_CODE && resultCode == Activity.RESULT_OK) {
            Uri videoUri = data.getData();
            mListener.onVideoTaken(false, videoUri);
        }
    }

    /**
     * Marks a new activity start so that the resume before the trim screen does not open the
     * camera. The video settings are handed to the trim screen as an extra.
     */
    private void launchVideoTrim(Uri videoUri) {
        mIsNewActivityStarted = true;

        Intent mVideoTrimIntent = new Intent(getActivity(), TrimVideoActivity.class);
        mVideoTrimIntent.setData(videoUri);
        mVideoTrimIntent.putExtra(TrimVideoActivity.VIDEO_SETTINGS, mVideoSettings);

        startActivityForResult(mVideoTrimIntent, VIDEO_TRIM_CODE);
    }

    public void swapCamera() {
        if (isVisible() && mNumberOfCameras > 1) {
            try {
                // Cycles through camera ids with wrap-around. For example, with 2 cameras the id
                // goes 0, 1, 0. startCamera then reopens with the new id and recomputes
                // orientation and sizes.
                mCurrentCamera = (mCurrentCamera + 1) % mNumberOfCameras;
                startCamera();

                setFlashButtonState();
            } catch (Exception e) {
                e.printStackTrace();
                mListener.onCameraError(e.getMessage());
            }
        }
    }

    public void swapFlash() {
        if (isVisible()) {
            Camera.Parameters params = mCamera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();

            // Cycles the flash mode, skipping modes the device does not list. With all three
            // supported, the order is off, auto, on, off. With only off and on, it simply toggles.
            // If no rule matches, the mode is written back unchanged.
            if (flashModes != null && flashModes.size() != 0) {
                String currentFlashMode = params.getFlashMode();
                String newFlashMode = currentFlashMode;

                if (currentFlashMode.equals(Camera.Parameters.FLASH_MODE_OFF) && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    newFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
                } else if (currentFlashMode.equals(Camera.Parameters.FLASH_MODE_OFF) && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    newFlashMode = Camera.Parameters.FLASH_MODE_ON;
                } else if (currentFlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO) && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                    newFlashMode = Camera.Parameters.FLASH_MODE_ON;
                } else if (currentFlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO) && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    newFlashMode = Camera.Parameters.FLASH_MODE_OFF;
                } else if (currentFlashMode.equals(Camera.Parameters.FLASH_MODE_ON) && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                    newFlashMode = Camera.Parameters.FLASH_MODE_OFF;
                } else if (currentFlashMode.equals(Camera.Parameters.FLASH_MODE_ON) && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                    newFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
                }

                params.setFlashMode(newFlashMode);
                mCamera.setParameters(params);
                setFlashButtonState();
            }
        }
    }

    private boolean isFrontCamera() {
        boolean isFront = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCurrentCamera, cameraInfo);
            isFront = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            isFront = false;
        }

        return isFront;
    }

    /**
     * Hides the flash button when the current camera lists no flash modes, which is the case for
     * many front cameras. Otherwise the icon shows the current mode.
     */
    private void setFlashButtonState() {
        if (mFlashButton != null) {
            List<String> flashModes = mCamera.getParameters().getSupportedFlashModes();

            if (flashModes == null || flashModes.size() == 0) {
                mFlashButton.setVisibility(View.INVISIBLE);
            } else {
                mFlashButton.setVisibility(View.VISIBLE);

                if (mCamera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                    mFlashButton.setImageResource(R.drawable.action_bar_glyph_flash_off);
                }

                if (mCamera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_ON)) {
                    mFlashButton.setImageResource(R.drawable.action_bar_glyph_flash_on);
                }

                if (mCamera.getParameters().getFlashMode().equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                    mFlashButton.setImageResource(R.drawable.action_bar_glyph_flash_auto);
                }
            }
        }
    }

    @Override
    public void onError(Exception e) {
        // Both save callbacks dismiss the dialog that onPictureTaken opened. They rely on it
        // having been shown there first.
        mDialog.dismiss();
        e.printStackTrace();
        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSave(Uri image) {
        mDialog.dismiss();
        mListener.onPictureTaken(true, image);

        // The saved file is scanned so that it appears in the media store.
        BitmapUtils.scanPath(getActivity(), image.getPath());
    }

    @Override
    protected void onAttachedImageChanged(BaseAdapter imageAdapter) {
        // The same three-image limit as in invalidateActionBar, applied whenever the attached
        // images change.
        mPickView.setEnabled(imageAdapter.getCount() < 3);
        mMainButtonView.setEnabled(imageAdapter.getCount() < 3);
    }

    public void pickImageFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, GALLERY_PICK_CODE);
    }

    public void pickVideoFromGallery() {
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, VIDEO_PICK_CODE);
    }

    /**
     * On platforms below Ice Cream Sandwich the size check is skipped and the video goes straight
     * to trimming. Otherwise the video's metadata is read off the main thread, and the result is
     * an integer code: 0 means trim, -1 means larger than 720 on either side, and -2 means the
     * metadata could not be read.
     */
    private void performResolutionCheck(final Uri videoUri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            launchVideoTrim(videoUri);
        } else {
            new AsyncTask<Void, Void, Integer>() {

                private ProgressDialog mDialog;

                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);

                    mDialog.dismiss();

                    if (result == 0) {
                        launchVideoTrim(videoUri);
                        // This clears the flag that launchVideoTrim has just set.
                        mIsNewActivityStarted = false;
                    } else if (result == -1) {
                        ViewUtils.showDialog(getActivity(), R.string.video_resoultion_error);
                    } else {
                        ViewUtils.showDialog(getActivity(), R.string.video_unable_to_load);
                    }
                }

                protected void onPreExecute() {
                    super.onPreExecute();

                    mDialog = ProgressDialog.show(getActivity(), "", "Reading video details...");
                }

                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                @Override
                protected Integer doInBackground(Void... params) {
                    Integer response;

                    try {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        metaRetriever.setDataSource(getActivity(), videoUri);

                        String height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        String width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        metaRetriever.release();

                        int videoHeight = Integer.parseInt(height);
                        int videoWidth = Integer.parseInt(width);

                        // Either dimension over 720 is rejected, regardless of orientation. For
                        // example, 1280x720 is rejected because its width exceeds 720, while
                        // 720x480 passes.
                        if (videoHeight > 720 || videoWidth > 720) {
                            response = -1;
                        } else {
                            response = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        response = -2;
                    }

                    return response;
                }
            }.execute();
        }
    }

    protected boolean canUploadVideo() {
        // Video is allowed only when settings have arrived and allowVideo is exactly 1.
        return mVideoSettings != null && mVideoSettings.allowVideo == 1;
    }

    private void updateModeSwapButton() {
        if (this instanceof CameraFragment) {
            mModeSwapView.setVisibility(canUploadVideo() ? View.VISIBLE : View.GONE);
        } else if (this instanceof VideoFragment) {
            mModeSwapView.setVisibility(View.VISIBLE);
        }

        if (mYapCreationActivity != null) {
            YapCreationActivity.YapCreationState mState = getYapCreationState();

            // A mission that requires a photo or a video locks the current mode, so the mode
            // switch is hidden.
            if (mState.mMission != null && (mState.mMission.requiresPhoto() || mState.mMission.requiresVideo())) {
                mModeSwapView.setVisibility(View.GONE);
            }
        }
    }

    protected void getVideoSettings() {
        ImageService.getVideoSettings(new Response.Listener<ZalberenResponse<ImageService.VideoSettings>>() {

            @Override
            public void onResponse(ZalberenResponse<ImageService.VideoSettings> result) {
                // onVideoSettingsNewConfig runs even when the response is empty, so the button
                // state is refreshed either way. No error listener is passed.
                if (result != null && result.response != null) {
                    mVideoSettings = result.response.data;
                }

                onVideoSettingsNewConfig();
            }

        }, null);
    }

    protected void onVideoSettingsNewConfig() {
        // The response can arrive after the fragment is detached. The null check then skips every
        // UI update.
        if (getActivity() != null) {
            updateModeSwapButton();

            // A video screen without video permission shows a message and backs out.
            if (!canUploadVideo() && this instanceof VideoFragment) {
                Toast.makeText(getActivity(), R.string.video_not_available, Toast.LENGTH_SHORT).show();
                getActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onHandleNextEvent() {
        super.onHandleNextEvent();
    }
}
