/*
 * Text step of yap creation: an editable text field and option buttons for photo or video,
 * location, text style and mission details. The button icons reflect the shared YapCreationState
 * and the current mission's requirements. Clicks are forwarded to the hosting creation activity.
 * Image changes refresh the camera and style icons, and onResume marks a chosen location. Text
 * shared through a plain-text send intent prefills the field. onHandleNextEvent checks the text
 * and stores its mentions and tagged form in the state before the base class continues.
 */
package com.zalberen.ui.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.ui.activities.YapCreationActivity.YapCreationState;
import com.zalberen.ui.view.TypeAheadEditText;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.parser.TagParser;

public class YapTextCreationFragment extends YapCreationFragment implements View.OnClickListener {
    /**
     * Icon height in dp; getCompoundDrawable converts it to pixels and scales every option icon to
     * it.
     */
    private static final int ICON_DP_HEIGHT = 28;
    private View mView;
    private TypeAheadEditText mEdittext;
    private TextView mLocationView;
    private TextView mStyleView;
    private TextView mMissionDetailsView;
    private TextView mCameraView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_yap_text_creation, container, false);

        YapCreationState mState = getYapCreationState();

        mEdittext = (TypeAheadEditText) mView.findViewById(R.id.autocomplete_textview);

        mLocationView = (TextView) mView.findViewById(R.id.location_option);
        mLocationView.setOnClickListener(this);
        // A mission that needs a location starts with the disabled icon; onResume swaps in the
        // green one once a location is set.
        if (mState.missionId > 0 && mState.mMission.requiresLocation()) {
            mLocationView.setCompoundDrawables(null, getCompoundDrawable(R.drawable.mission_icon_location_disabled), null, null);
        } else {
            mLocationView.setCompoundDrawables(null, getCompoundDrawable(R.drawable.mission_icon_location_gray), null, null);
        }

        mCameraView = (TextView) mView.findViewById(R.id.camera_option);
        mStyleView = (TextView) mView.findViewById(R.id.text_style_option);
        mMissionDetailsView = (TextView) mView.findViewById(R.id.mission_detail_option);

        // For a re-yap the camera, style and location buttons are hidden and get no click
        // listener.
        if (mState.reYapPost == null) {
            mCameraView.setOnClickListener(this);
            updateCameraButton();

            mStyleView.setOnClickListener(this);
            if (mState.missionId > 0) {
                mMissionDetailsView.setOnClickListener(this);
                mMissionDetailsView.setCompoundDrawables(null, getCompoundDrawable(R.drawable.mission_icon_gray), null, null);
                mMissionDetailsView.setVisibility(View.VISIBLE);
                LinearLayout mParent = (LinearLayout) mMissionDetailsView.getParent();
                // Sets the row's weight sum to its child count now that the mission button is
                // visible.
                mParent.setWeightSum(mParent.getChildCount());
            }
            updateTextStyleButton();
        } else {
            mCameraView.setVisibility(View.GONE);
            mStyleView.setVisibility(View.GONE);
            mLocationView.setVisibility(View.GONE);
        }

        registerForImageUpdate();

        Intent intent = getActivity().getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only an ACTION_SEND intent of type text/plain fills the field, with its EXTRA_TEXT
        // value.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                mEdittext.setText(sharedText);
            }
        }

        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keyboard is hidden on pause and shown again, with focus, in onResume.
        ViewUtils.hideKeyboard(mEdittext);
    }

    @Override
    public void onResume() {
        super.onResume();
        YapCreationState state = getYapCreationState();
        mEdittext.requestFocus();
        ViewUtils.showKeyboard(mEdittext);
        if (state.location != null) {
            mEdittext.setLocation(state.location);
            mLocationView.setCompoundDrawables(null, getCompoundDrawable(R.drawable.mission_icon_location_green), null, null);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.camera_option:
                mYapCreationActivity.pickPhotos();
                break;
            case R.id.location_option:
                mYapCreationActivity.pickLocation();
                break;
            case R.id.text_style_option:
                mYapCreationActivity.styleText(mEdittext.getYapEditable().toString());
                break;
            case R.id.mission_detail_option:
                YapCreationState mState = getYapCreationState();

                mYapCreationActivity.getHandler().addFragment(MissionDetailFragment.newInstance(mState.mMission));
                break;
        }
    }

    @Override
    protected void onAttachedImageChanged(BaseAdapter imageAdapter) {
        updateTextStyleButton();
        updateCameraButton();
    }

    private void updateCameraButton() {

        YapCreationState mState = getYapCreationState();

        // The label is reset to the image text each time because only the video branches change
        // it.
        mCameraView.setText(R.string.option_image);

        // The order of checks sets the priority. An attached photo wins, then a mission requiring
        // a photo, then an attached video, then a mission requiring video. For example, a
        // photo-required mission with a video attached still shows the disabled camera icon.
        if (mState.hasPhotoAttached()) {
            mCameraView.setCompoundDrawables(null, getCompoundDrawable(R.drawable.mission_icon_camera_green), null, null);
        } else if (mState.missionId > 0 && mState.mMission.requiresPhoto()) {
            mCameraView.setCompoundDrawables(null, getCompoundDrawable(R.drawable.mission_icon_camera_disabled), null, null);
        } else if (mState.hasVideoAttached()) {
            mCameraView.setCompoundDrawables(null, getCompoundDrawable(R.drawable.mission_icon_video_green), null, null);
            mCameraView.setText(R.string.option_video);
        } else if (mState.mMission != null && mState.mMission.requiresVideo()) {
            mCameraView.setCompoundDrawables(null, getCompoundDrawable(R.drawable.mission_icon_video_disabled), null, null);
            mCameraView.setText(R.string.option_video);
        } else {
            mCameraView.setCompoundDrawables(null, getCompoundDrawable(R.drawable.mission_icon_camera_gray), null, null);
        }

    }

    private void updateTextStyleButton() {
        YapCreationState mState = getYapCreationState();
        // -1 means no style chosen; once a style is set the icon turns green and the button is
        // disabled.
        if(mState.textStyleId != -1) {
            mStyleView.setCompoundDrawables(null, getCompoundDrawable(R.drawable.mission_icon_text_green), null, null);
        } else if (mState.missionId > 0 && mState.mMission.requiresStylizedText()) {
            mStyleView.setCompoundDrawables(null, getCompoundDrawable(R.drawable.mission_icon_text_disabled), null, null);
        } else {
            mStyleView.setCompoundDrawables(null, getCompoundDrawable(R.drawable.mission_icon_text_gray), null, null);
        }
        mStyleView.setEnabled(mState.textStyleId == -1);
    }

    private Drawable getCompoundDrawable(int drawableId) {
        int iconHeight = ViewUtils.toPixels(ICON_DP_HEIGHT, getActivity());
        Drawable yapDrawable = getResources().getDrawable(drawableId);
        // Scales to a fixed height while keeping the aspect ratio. If the height is 56 px and the
        // drawable is 40 by 80, scale is 0.7 and width 28. Bounds must be set because
        // setCompoundDrawables draws with the drawable's existing bounds.
        float scale = iconHeight * 1f / yapDrawable.getIntrinsicHeight();
        int scaledWidth = (int) ((float) yapDrawable.getIntrinsicWidth() * scale);
        yapDrawable.setBounds(0, 0, scaledWidth, iconHeight);
        return yapDrawable;
    }

    @Override
    public void onHandleNextEvent() {
        Editable mYapEditable = mEdittext.getYapEditable();

        YapCreationState mState = getYapCreationState();
        // Empty text is refused unless this is a re-yap, which may go ahead with no text.
        if (mState.reYapPost == null && mYapEditable.length() == 0) {
            ViewUtils.showDialog(mYapCreationActivity, "Please enter your text for the yap!");
        } else {
            // Both mention lists are cleared before refilling, so pressing Next again does not
            // duplicate entries.
            mState.mentionedBrands.clear();
            mState.mentionedBrands.addAll(BrandTagFragment.getMentionBrands(mYapEditable));

            mState.categoryMentions.clear();
            mState.categoryMentions.addAll(BrandTagFragment.getMentionCategories(mYapEditable));

            // The plain text and its tagged form are both stored before the base class moves to
            // the next step.
            mState.originalText = mYapEditable.toString();
            mState.postText = TagParser.toTag(mYapEditable);
            super.onHandleNextEvent();
        }
    }
}
