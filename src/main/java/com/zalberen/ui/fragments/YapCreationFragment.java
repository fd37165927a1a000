/*
 * Base for the steps of a creation flow hosted in YapCreationActivity. On each resume it writes
 * the back and next labels from protected fields that subclasses can change. It shows the image
 * strip only when the activity's shared state holds attached images. Subclasses that call
 * registerForImageUpdate receive onAttachedImageChanged whenever the activity's image adapter
 * changes, and the observer is removed in onDetach.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.BaseAdapter;

import com.zalberen.R;
import com.zalberen.ui.activities.YapCreationActivity;

public abstract class YapCreationFragment extends ZalberenFragment {
    protected YapCreationActivity mYapCreationActivity;
    /**
     * Defaults for subclasses to override; a mNextButtonMessage of 0 hides the next button.
     */
    protected int mImageContainerVisibility = View.VISIBLE;
    protected int mBackButtonMessage = R.string.cancel;
    protected int mNextButtonMessage = R.string.next;
    private boolean mIsRegisteredObserver = false;

    /**
     * Forwards adapter changes to onAttachedImageChanged with the activity's current adapter.
     */
    private DataSetObserver mObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            onAttachedImageChanged(mYapCreationActivity.getImageAdapter());
        }

    };

    protected void onAttachedImageChanged(BaseAdapter imageAdapter) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof YapCreationActivity) {
            mYapCreationActivity = (YapCreationActivity) activity;
        }
    }

    /**
     * Reassigns the field from getActivity instead of relying on onAttach, so the host must be a
     * YapCreationActivity.
     */
    public YapCreationActivity.YapCreationState getYapCreationState() {
        mYapCreationActivity = (YapCreationActivity) getActivity();
        return mYapCreationActivity.getState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // always restrict the visibility of ActionBar when the fragment is ready.
        if (mYapCreationActivity != null) {
            YapCreationActivity.ActionBarHolder holder = (YapCreationActivity.ActionBarHolder) this.mYapCreationActivity
                    .getActionBarView()
                    .getTag();
            holder.mBackButton.setText(mBackButtonMessage);
            // Reset on each resume because another step may have hidden the button.
            holder.mNextButton.setVisibility(View.VISIBLE);// always resume for a default
            // A re-yap always shows the yap label, whatever the subclass set.
            if (isReYap()) {
                holder.mNextButton.setText(R.string.yap);
            } else if (mNextButtonMessage != 0) {
                holder.mNextButton.setText(mNextButtonMessage);
            } else {
                holder.mNextButton.setVisibility(View.GONE);
            }
            // For example, two attached images with the field VISIBLE show the strip, while zero
            // images hide it whatever the field says.
            boolean hasImage = getYapCreationState().attachedImages.size() > 0;
            holder.mImageContainer.setVisibility(hasImage && mImageContainerVisibility == View.VISIBLE ? View.VISIBLE
                    : View.GONE);
        }
    }

    public boolean isReYap() {
        return getYapCreationState().reYapPost != null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mYapCreationActivity != null && mIsRegisteredObserver) {
            mYapCreationActivity.getImageAdapter().unregisterDataSetObserver(mObserver);
            mIsRegisteredObserver = false;
            mYapCreationActivity = null;
        }
    }

    protected void registerForImageUpdate() {
        // The flag prevents a second registration of the same observer, and onDetach uses it to
        // unregister exactly once.
        if (mYapCreationActivity != null && !mIsRegisteredObserver) {
            mYapCreationActivity.getImageAdapter().registerDataSetObserver(mObserver);
            mIsRegisteredObserver = true;
        }
    }

    public void onHandleNextEvent() {
        mYapCreationActivity.navigateToNext();
    }
}
