/*
 * Lets the user restyle one picture before handing it on. The picture at the argument URI is
 * decoded off the main thread and shown in a GPUImageView. The user picks one main filter from a
 * strip and may toggle contrast, brightness and saturation adjustments on top of it. Each change
 * rebuilds a filter group: the main filter first, then the active adjustments. The "next" action
 * saves the filtered preview through SavePictureAsyncTask and reports the saved URI to the hosting
 * activity. An unsaved camera file is deleted when the screen is left.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalberen.R;
import com.zalberen.ui.view.HorizontalScroller;
import com.zalberen.util.BitmapUtils;
import com.zalberen.util.SavePictureAsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageKuwaharaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageRGBFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSmoothToonFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class ImageFilterFragment extends YapCreationFragment implements View.OnClickListener, SavePictureAsyncTask.SaveListener {

    public static final float MAX_BRIGHTNESS_VALUE = 1F;
    public static final float MIN_BRIGHTNESS = -1F;
    public static final float DEFAULT_BRIGHTNESS = 0F;
    public static final float DEFAULT_CONTRAST = 2F;
    public static final float MAX_CONTRAST_VALUE = 4F;
    public static final float MAX_SATURATION_VALUE = 2F;
    public static final int DEFAULT_FILTER = 0;
    public static final float DEFAULT_SATURATION = 1F;
    public static final float MAX_SEEKBAR = 100F;

    public static final String IMAGE_URI = "filter_image_uri";
    public static final String FROM_CAMERA = "filter_from_camera";

    /**
     * Holds one entry view per Filter, in createFilterList order, so child 0 is the filter at
     * index 0.
     */
    private LinearLayout mFilterContainer;
    /**
     * Null while loading or after a failed decode; onClick uses that to ignore filter taps until
     * an image exists.
     */
    private Bitmap mBitmap;
    /**
     * Active adjustment filters in the order they were switched on, which is also the order
     * prepareFilter applies them after the main filter.
     */
    private List<GPUImageFilter> mExtraImageFilters = new ArrayList<GPUImageFilter>();
    private GPUImageView mPreviewImageView;
    private Uri mImageUri;
    private List<Filter> mFilters;
    private Filter mSelectedFilter;
    private HorizontalScroller mScroller;
    private View mView;
    private boolean mIsFromCamera;
    private FilterApplyListener mListener;
    private HorizontalScrollView mScrollView;
    /**
     * Set by onSave so that onDestroyView keeps the file that now holds the result.
     */
    private boolean mIsSaved;
    private ProgressDialog mDialog;
    private View mProgressView;
    /**
     * Kept so onDestroyView can cancel a decode that is still running.
     */
    private AsyncTask<Uri, Void, Bitmap> mImageLoader;

    /**
     * Handles the three adjustment buttons, whose tags hold their own GPUImageFilter instances set
     * in onViewCreated. Because the same instance is added and removed, remove matches it.
     * Example: tap contrast, then brightness, gives [contrast, brightness]; tapping contrast again
     * leaves [brightness].
     */
    private View.OnClickListener mExtraFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setSelected(!v.isSelected());
            GPUImageFilter selectedFilter = (GPUImageFilter) v.getTag();
            if (v.isSelected()) {
                mExtraImageFilters.add(selectedFilter);
            } else {
                mExtraImageFilters.remove(selectedFilter);
            }
            updateImage();
        }
    };

    /**
     * The host activity must implement this; onAttach casts to it.
     */
    public interface FilterApplyListener {

        void onFilterApplied(final Uri imageUri);

    }

    /**
     * Packs both values into the arguments bundle so they survive re-creation; onCreate reads them
     * back under the same keys.
     */
    public static ImageFilterFragment newInstance(final boolean fromCamera, final Uri imageUri) {
        final Bundle args = new Bundle();
        args.putParcelable(IMAGE_URI, imageUri);
        args.putBoolean(FROM_CAMERA, fromCamera);
        final ImageFilterFragment fragment = new ImageFilterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement FilterApplyListener.
        mListener = (FilterApplyListener) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNextButtonMessage = R.string.done;
        if (getArguments() != null) {
            mImageUri = getArguments().getParcelable(IMAGE_URI);
            mIsFromCamera = getArguments().getBoolean(FROM_CAMERA);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_image_filter, container, false);

        mPreviewImageView = (GPUImageView) mView.findViewById(R.id.filter_image);
        mProgressView = mView.findViewById(R.id.image_progress);

        // The decode path runs as follows: onPreExecute shows the spinner, doInBackground decodes,
        // and onPostExecute either installs the bitmap or reports failure.
        mImageLoader = new AsyncTask<Uri, Void, Bitmap>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressView.setVisibility(View.VISIBLE);
            };

            @Override
            protected Bitmap doInBackground(final Uri... params) {
                Bitmap bmp = null;
                if (params.length > 0) {
                    try {
                        // Any exception while decoding is swallowed and leaves bmp null, which
                        // onPostExecute treats as a load error.
                        bmp = BitmapUtils.decodeUriSquare(getActivity(), params[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return bmp;
            };

            @Override
            protected void onPostExecute(final Bitmap result) {
                super.onPostExecute(result);
                mProgressView.setVisibility(View.GONE);
                // A cancelled task's result is not used; it is recycled here so it does not
                // linger.
                if (isCancelled()) {
                    if (result != null) {
                        result.recycle();
                    }
                } else {
                    mBitmap = result;
                    // On a failed decode the OK button backs out of this screen, because there is
                    // nothing to filter.
                    if (mBitmap == null) {
                        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
                        mBuilder.setMessage(R.string.image_loading_error);
                        mBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                getActivity().onBackPressed();
                            }
                        });
                        mBuilder.create().show();
                    } else {
                        mPreviewImageView.setImage(mBitmap);
                        prepareFilter();
                    }
                }
            };

            @Override
            protected void onCancelled(final Bitmap result) {
                // A cancelled load ends here instead of onPostExecute; nothing else holds its bitmap.
                if (result != null) {
                    result.recycle();
                }
            }
        };
        mImageLoader.execute(mImageUri);

        mScrollView = (HorizontalScrollView) mView.findViewById(R.id.filter_scrollview);
        mScroller = new HorizontalScroller(mScrollView);
        mFilterContainer = (LinearLayout) mView.findViewById(R.id.filter_container);

        // Each Filter becomes one entry view whose tag is the Filter itself. onClick reads the tag
        // back, and findViewWithTag locates the previously selected entry by that same object.
        mFilters = Filter.createFilterList(getActivity());
        mSelectedFilter = mFilters.get(DEFAULT_FILTER);
        for (final Filter filter : mFilters) {
            final View filterView =
                    inflater.inflate(R.layout.filter_list_entry, mFilterContainer, false);
            final TextView label =
                    (TextView) filterView.findViewById(R.id.filter_thumbnail_name);
            label.setText(filter.name);
            final ImageView thumbnail =
                    (ImageView) filterView.findViewById(R.id.filter_thumbnail_image);
            thumbnail.setImageBitmap(filter.thumbnail);
            filterView.setTag(filter);
            filterView.setOnClickListener(this);

            mFilterContainer.addView(filterView);
        }
        // Marks the first entry as selected to match mSelectedFilter; this holds only while
        // DEFAULT_FILTER is 0.
        mFilterContainer.getChildAt(0).setSelected(true);
        return mView;
    }

    /**
     * Only a file that came from the camera is removed; a picture picked from elsewhere is left
     * alone.
     */
    private void deleteImageUri() {
        if (mIsFromCamera) {
            BitmapUtils.deleteFile(getActivity(), mImageUri);
        }
    }

    /**
     * The camera file is deleted first, and its URI is then reused as the save target. Any other
     * source saves to a fresh file from generateFile instead.
     */
    private void saveImageUri() {
        deleteImageUri();

        final Uri uri = mIsFromCamera ? mImageUri : BitmapUtils
                .generateFile(3);
        mDialog = ProgressDialog.show(getActivity(), "", "Saving...");

        // The task renders from the preview view, so the saved image carries whatever filter group
        // is currently set on it. onSave or onError follows.
        final SavePictureAsyncTask task = new SavePictureAsyncTask(getActivity(), this)
                .withImageView(mPreviewImageView)
                .withUri(uri);
        task.execute();
    }

    /**
     * Builds a new group on each call from the current selection. The filter objects themselves
     * are shared across groups. Example: with Sepia selected and contrast toggled on, the group is
     * [Sepia, contrast].
     */
    private GPUImageFilterGroup prepareFilter() {
        final GPUImageFilterGroup mFilterGroup = new GPUImageFilterGroup();
        mFilterGroup.addFilter(mSelectedFilter.filter);
        for (final GPUImageFilter filter : mExtraImageFilters) {
            mFilterGroup.addFilter(filter);
        }
        return mFilterGroup;
    }

    private void updateImage() {
        mPreviewImageView.setFilter(prepareFilter());
    }

    /**
     * Handles taps on the main filter strip. Exactly one entry stays selected: the old one is
     * found by its Filter tag and cleared, then the tapped one takes over.
     */
    @Override
    public void onClick(final View v) {
        if (mBitmap != null) {
            final View mCurrentView = mView.findViewWithTag(mSelectedFilter);
            // The lookup can find nothing, so it is checked before deselecting.
            if (mCurrentView != null) {
                mCurrentView.setSelected(false);
            }
            v.setSelected(true);
            mSelectedFilter = (Filter) v.getTag();
            updateImage();
            // Hands the tapped entry to the scroller after the image is updated.
            mScroller.focusOnView(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An unsaved camera capture is removed on leaving the screen; after onSave sets mIsSaved
        // the file holds the result and must be kept, and on rotation the new view loads it again.
        if (!mIsSaved && !getActivity().isChangingConfigurations()) {
            deleteImageUri();
        }
        // Cancelling the loader makes its onCancelled recycle any bitmap it still decodes, so a
        // late result is not leaked after the view is gone.
        mImageLoader.cancel(true);
        // Detaches the bitmap from the preview before recycling it, so the view no longer refers
        // to the recycled bitmap.
        mPreviewImageView.setImage((Bitmap) null);
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    @Override
    public void onHandleNextEvent() {
        // Saving is the only work done for the fragment's "next" action; the result arrives
        // asynchronously in onSave or onError.
        saveImageUri();
    }

    @Override
    public void onSave(final Uri uri) {
        // Set before the listener runs, so if the listener tears this view down, onDestroyView
        // already sees the image as saved and keeps the file.
        mIsSaved = true;
        mListener.onFilterApplied(uri);
        mDialog.dismiss();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The rotate control replaces mBitmap with a copy turned 90 degrees, so four taps return
        // it to the start.
        final View rotateView = view.findViewById(R.id.rotate);

        rotateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mBitmap = BitmapUtils.rotateFromCenter(mBitmap, 90);
                mPreviewImageView.setImage(mBitmap);
            }
        });

        final View contrastView = mView.findViewById(R.id.contrast);
        // Each adjustment view gets its own filter instance as its tag; mExtraFilterClickListener
        // adds and removes exactly that object.
        contrastView.setTag(Filter.createFilterForType(getActivity(), FilterType.CONTRAST));
        contrastView.setOnClickListener(mExtraFilterClickListener);

        final View brightnessView = mView.findViewById(R.id.brightness);
        brightnessView.setTag(Filter.createFilterForType(getActivity(), FilterType.BRIGHTNESS));
        brightnessView.setOnClickListener(mExtraFilterClickListener);

        final View saturationView = mView.findViewById(R.id.saturation);
        saturationView.setTag(Filter.createFilterForType(getActivity(), FilterType.SATURATION));
        saturationView.setOnClickListener(mExtraFilterClickListener);
    }

    /**
     * A failed save shows the exception message and leaves the screen through the back action.
     */
    @Override
    public void onError(final Exception e) {
        e.printStackTrace();
        mDialog.dismiss();
        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        getActivity().onBackPressed();
    }

    /**
     * Pairs a display name and thumbnail with the GPUImageFilter it applies. The thumbnail stays
     * null when the three-argument constructor is used.
     */
    public static class Filter {
        public String name;
        public GPUImageFilter filter;
        public FilterType type;
        public Bitmap thumbnail;

        /**
         * The filter is created once per Filter here and reused for every group that includes it.
         */
        public Filter(final Context context, final int nameResource, final FilterType filterType) {
            name = context.getString(nameResource);
            filter = createFilterForType(context, filterType);
            type = filterType;
        }

        public Filter(final Context context, final int nameResource, final FilterType filterType,
                final int thumbnailResource) {
            this(context, nameResource, filterType);
            thumbnail = BitmapFactory.decodeResource(context.getResources(), thumbnailResource);
        }

        /**
         * True only for the three adjustment types; none of the entries from createFilterList has
         * one of them.
         */
        public boolean canBeModified() {
            return type == FilterType.SATURATION || type == FilterType.CONTRAST
                    || type == FilterType.BRIGHTNESS;
        }

        /**
         * Returns a new filter on each call, so callers never share instances unless they keep the
         * result. A null type throws NullPointerException from the switch.
         */
        public static GPUImageFilter createFilterForType(final Context context,
                final FilterType type) {
            switch (type) {
                case NONE:
                    return new GPUImageFilter();
                case SEPIA:
                    return new GPUImageSepiaFilter();
                case SKETCH:
                    return new GPUImageSketchFilter();
                case TOON:
                    return new GPUImageSmoothToonFilter();
                case VIGNETTE:
                    return new GPUImageVignetteFilter();
                case SOFT_ELEGANCE:
                    // Chains a lookup, a light blur, an alpha blend with mix 14/100 = 0.14, and a
                    // second lookup, applied in that order.
                    final GPUImageFilterGroup group = new GPUImageFilterGroup();

                    final GPUImageLookupFilter lookupImageSource1 = new GPUImageLookupFilter();
                    // Lookup filters decode their table drawable on every call.
                    lookupImageSource1
                            .setBitmap(BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.lookup_soft_elegance_1));
                    group.addFilter(lookupImageSource1);

                    final GPUImageGaussianBlurFilter gaussianBlur = new GPUImageGaussianBlurFilter(
                            0.5F);
                    group.addFilter(gaussianBlur);

                    final GPUImageAlphaBlendFilter alphaBlend = new GPUImageAlphaBlendFilter(
                            14F / 100F);
                    group.addFilter(alphaBlend);

                    final GPUImageLookupFilter lookupImageSource2 = new GPUImageLookupFilter();
                    lookupImageSource2
                            .setBitmap(BitmapFactory.decodeResource(context.getResources(),
                                    R.drawable.lookup_soft_elegance_2));
                    group.addFilter(lookupImageSource2);

                    return group;
                case AMATORKA:
                    final GPUImageLookupFilter amatorka = new GPUImageLookupFilter();
                    amatorka.setBitmap(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.lookup_amatorka));
                    return amatorka;
                case KUHAWHARA:
                    // The Kuwahara filter is built with a radius of 8.
                    return new GPUImageKuwaharaFilter(8);
                case MONOCHROME:
                    return new GPUImageGrayscaleFilter();
                case GREENISH:
                    // Each colour tint scales a single channel and leaves the other channels at
                    // the filter's defaults.
                    final GPUImageRGBFilter rgbGreen = new GPUImageRGBFilter();
                    rgbGreen.setGreen(1.5F);
                    return rgbGreen;
                case REDDISH:
                    final GPUImageRGBFilter rgbRed = new GPUImageRGBFilter();
                    rgbRed.setRed(2);
                    return rgbRed;
                case BLUEISH:
                    final GPUImageRGBFilter rgbBlue = new GPUImageRGBFilter();
                    rgbBlue.setBlue(1.5F);
                    return rgbBlue;
                case PINKISH:
                    final GPUImageRGBFilter rgbPink = new GPUImageRGBFilter();
                    rgbPink.setGreen(0.5F);
                    return rgbPink;
                case YELLOWISH:
                    final GPUImageRGBFilter rgbYellow = new GPUImageRGBFilter();
                    rgbYellow.setBlue(0.5F);
                    return rgbYellow;
                // The three adjustment types use fixed strengths here; the toggles only switch
                // them on or off.
                case SATURATION:
                    final GPUImageSaturationFilter saturationFilter =
                            new GPUImageSaturationFilter();
                    saturationFilter.setSaturation(1.69F);
                    return saturationFilter;
                case CONTRAST:
                    final GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter();
                    contrastFilter.setContrast(1.56F);
                    return contrastFilter;
                case BRIGHTNESS:
                    final GPUImageBrightnessFilter brightnessFilter =
                            new GPUImageBrightnessFilter();
                    brightnessFilter.setBrightness(0.13F);
                    return brightnessFilter;
                // Reached only by a constant with no case above; each current FilterType constant
                // has one, so null is not returned today.
                default:
                    return null;
            }
        }

        /**
         * Defines the strip's entries and their order; index 0 (NONE) is the default selection.
         * Each call decodes every thumbnail and lookup table again.
         */
        public static List<Filter> createFilterList(final Context context) {
            final List<Filter> list = new ArrayList<Filter>();
            list.add(new Filter(context, R.string.filter_name_none, FilterType.NONE,
                    R.drawable.filter_thumbnail_none));
            list.add(new Filter(context, R.string.filter_name_sepia, FilterType.SEPIA,
                    R.drawable.filter_thumbnail_sepia));
            list.add(new Filter(context, R.string.filter_name_blueish, FilterType.BLUEISH,
                    R.drawable.filter_thumbnail_blueish));
            list.add(new Filter(context, R.string.filter_name_monochrome, FilterType.MONOCHROME,
                    R.drawable.filter_thumbnail_monochrome));
            list.add(new Filter(context, R.string.filter_name_soft_elegance,
                    FilterType.SOFT_ELEGANCE, R.drawable.filter_thumbnail_softelegance));
            return list;
        }
    }

    /**
     * Only NONE, SEPIA, BLUEISH, MONOCHROME and SOFT_ELEGANCE appear in the strip, and the last
     * three are used by the adjustment toggles.
     */
    public enum FilterType {
        NONE, SEPIA, SKETCH, TOON, VIGNETTE, SOFT_ELEGANCE, AMATORKA, KUHAWHARA, MONOCHROME, GREENISH, REDDISH, BLUEISH, PINKISH, YELLOWISH, SATURATION, CONTRAST, BRIGHTNESS
    }
}
