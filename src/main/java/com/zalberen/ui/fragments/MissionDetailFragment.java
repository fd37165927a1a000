/*
 * Shows one mission's name, coins, notes, linked description, image and requirement icons, and
 * lets the user open the mission's feed. The mission either arrives whole in the arguments or,
 * when only an id is given, is fetched through MissionService with this fragment as both the
 * success and the error listener. populateData then fills the view, from onViewCreated in the
 * first case and from onResponse in the second. Along the way it changes the host's title, spinner
 * and buttons depending on whether the host is a HomeActivity or a YapCreationActivity, and
 * onPause and onDetach undo parts of that. The static populate helpers work on any view holding
 * the same ids.
 */
package com.zalberen.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.io.YappImageLoader;
import com.zalberen.io.model.Mission;
import com.zalberen.io.model.MissionRule;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.MissionService;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.NavigationCallback;
import com.zalberen.ui.activities.BrowserActivity;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.activities.YapCreationActivity;
import com.zalberen.util.ViewUtils;

public class MissionDetailFragment extends Fragment implements Response.Listener<ZalberenResponse<Mission>>,
        Response.ErrorListener, View.OnClickListener
{

    private View                mMissionView;
    /**
     * Host activity, set in onAttach and cleared at the end of onDetach.
     */
    private ActionBarActivity   mActivity;
    private Mission             mMission;

    /**
     * Stays 0 when no id was given; replaced by the mission's own id when a whole mission is
     * passed.
     */
    private long                mMissionId;

    /**
     * Argument keys; each newInstance sets exactly one of them.
     */
    public static final String MISSION_ID = "mission_id";
    public static final String MISSION_OBJECT = "mission_object";

    public static MissionDetailFragment newInstance(long missionId)
    {
        MissionDetailFragment fragment = new MissionDetailFragment();
        Bundle args = new Bundle();
        args.putLong(MISSION_ID, missionId);
        fragment.setArguments(args);
        return fragment;
    }

    public static MissionDetailFragment newInstance(Mission mission)
    {
        MissionDetailFragment fragment = new MissionDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(MISSION_OBJECT, mission);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            // Both keys are read because only one is set; the missing one yields 0 or null.
            mMissionId = getArguments().getLong(MISSION_ID, 0);
            mMission = (Mission) getArguments().getSerializable(MISSION_OBJECT);
        }

        // Without a mission object a fetch is started and the action bar spinner is shown;
        // populateData hides it when the response arrives.
        if (mMission == null)
        {
            MissionService.getMission(mMissionId, this, this);
            // Falls back to getActivity() when the host has not been stored yet.
            if (mActivity == null)
            {
                mActivity = (ActionBarActivity) getActivity();
            }
            if (mActivity != null)
            {
                mActivity.setSupportProgressBarIndeterminateVisibility(true);
            }
        }
        else
        {
            mMissionId = mMission.missionId;
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The host must be an ActionBarActivity, or this cast throws a ClassCastException.
        mActivity = (ActionBarActivity) activity;
        if (mActivity instanceof YapCreationActivity)
        {
            // In the yap-creation flow the action bar view's tag holds its ActionBarHolder; the
            // next button is hidden and the back button's text is blanked while this screen shows.
            YapCreationActivity.ActionBarHolder holder = (YapCreationActivity.ActionBarHolder) ((YapCreationActivity) mActivity).getActionBarView().getTag();
            holder.mNextButton.setVisibility(View.GONE);
            holder.mBackButton.setText(" ");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mMissionView = inflater.inflate(R.layout.fragment_mission_detail, container, false);
        return mMissionView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A mission passed in the arguments is shown right away; a fetched one is shown later,
        // from onResponse.
        if (mMission != null)
        {
            populateData();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only once a mission is loaded: HomeActivity's yap button becomes the go button, and
        // YapCreationActivity hides its image container.
        if (mMission != null)
        {
            if (mActivity instanceof HomeActivity)
            {
                ((HomeActivity) mActivity).getYapButton().setImageResource(R.drawable.go_button);
            }
            else if (mActivity instanceof YapCreationActivity)
            {
                ((YapCreationActivity) mActivity).hideImageContainer();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Restores HomeActivity's usual yap button image, undoing what onResume and populateData
        // set.
        if (mActivity instanceof HomeActivity)
        {
            ((HomeActivity) mActivity).getYapButton().setImageResource(R.drawable.button_yap);
        }
    }

    public Mission getMission()
    {
        return mMission;
    }

    private void populateData()
    {
        // Nothing is filled in while no host is stored; the spinner is hidden first because this
        // call also ends a fetch.
        if (mActivity != null)
        {
            mActivity.setSupportProgressBarIndeterminateVisibility(false);

            populateMissionView(mMissionView, mMission);

            // Hosts with their own title view get the mission name through
            // CustomTitleActionBarListener, the others through the support action bar.
            if (mActivity instanceof CustomTitleActionBarListener)
            {
                ((CustomTitleActionBarListener)mActivity).setCustomTitle(mMission.name);
            }
            else
            {
                mActivity.getSupportActionBar().setTitle(mMission.name);
            }

            View feedView = mMissionView.findViewById(R.id.mission_feed_button);
            feedView.setOnClickListener(this);

            // In the yap-creation flow the feed button is hidden, so onClick is not reached there.
            if (mActivity instanceof HomeActivity)
            {
                ((HomeActivity) mActivity).getYapButton().setImageResource(R.drawable.go_button);
            }
            else if (mActivity instanceof YapCreationActivity)
            {
                feedView.setVisibility(View.GONE);
            }
        }
    }

    public static void populateMissionRequirements(LinearLayout requirementContainer, Mission data)
    {
        // Nothing happens for a null container or mission; a mission with no rules hides the whole
        // requirements container.
        if (requirementContainer != null && data != null)
        {
            if (data.missionRules != null && data.missionRules.size() != 0)
            {

                requirementContainer.setVisibility(View.VISIBLE);

                LinearLayout ruleContainer = (LinearLayout) requirementContainer
                        .findViewById(R.id.requirements_icon_container);
                
                Context context = requirementContainer.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                // Each icon is drawn at this fixed pixel height, taken from ViewUtils.toPixels.
                final int iconHeight = ViewUtils.toPixels(24.0f, context);

                for (MissionRule rule : data.missionRules)
                {
                    // Inflated without attaching, so a rule that is skipped below leaves the
                    // container unchanged.
                    TextView ruleTextView = (TextView) inflater.inflate(R.layout.mission_requirement_textview,
                            ruleContainer, false);

                    // An unknown rule type maps to 0, which is not a valid drawable id, so its row is
                    // left out.
                    int ruleDrawableId = getMissionRequirementDrawable(rule.type);
                    if (ruleDrawableId == 0)
                    {
                        continue;
                    }
                    Drawable ruleDrawable = context.getResources().getDrawable(ruleDrawableId);

                    // Keeps the drawable's aspect ratio at the fixed height: with an iconHeight of
                    // 48 and an image 60 wide and 40 high, scale is 1.2 and the width is 72.
                    float scale = 1.0f * iconHeight / ruleDrawable.getIntrinsicHeight();
                    int scaledWidth = (int) (scale * ruleDrawable.getIntrinsicWidth());
                    // setCompoundDrawables draws with the bounds already set on the drawable, so
                    // they have to be set before that call.
                    ruleDrawable.setBounds(0, 0, scaledWidth, iconHeight);

                    // The icon goes above the rule's text.
                    ruleTextView.setCompoundDrawables(null, ruleDrawable, null, null);
                    ruleTextView.setText(rule.data);

                    ruleContainer.addView(ruleTextView);
                }
            }
            else
            {
                requirementContainer.setVisibility(View.GONE);
            }
        }
    }

    public static void populateMissionView(View missionView, Mission data)
    {
        // The name, coins, notes, image and requirements views are used without null checks; only
        // the description view may be missing from the layout.
        TextView missionName = (TextView) missionView.findViewById(R.id.mission_name);
        missionName.setText(data.name);

        TextView missionCoins = (TextView) missionView.findViewById(R.id.mission_coins);
        missionCoins.setText(String.valueOf(data.coinValue));

        TextView missionNotes = (TextView) missionView.findViewById(R.id.mission_notes);
        missionNotes.setText(data.missionNotes);

        TextView missionDesc = (TextView) missionView.findViewById(R.id.mission_description);
        if (missionDesc != null)
        {
            // LinkMovementMethod lets the ClickableSpans built by setTextViewHTML receive taps.
            missionDesc.setMovementMethod(LinkMovementMethod.getInstance());
            setTextViewHTML(missionDesc, data.text, data.name);
        }

        ImageView missionImage = (ImageView) missionView.findViewById(R.id.mission_image);
        YappImageLoader.getInstance().loadImage(data.thumbnail, missionImage);

        populateMissionRequirements((LinearLayout) missionView.findViewById(R.id.requirements_container), data);
    }

    /**
     * Replaces a URLSpan with a ClickableSpan over the same range and with the same flags, so a
     * tap opens the URL inside BrowserActivity under the given title instead of through the
     * URLSpan's default handling.
     */
    protected static void makeLinkClickable(SpannableString strBuilder, final URLSpan span, final String title)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                BrowserActivity.launch(view.getContext(), title, span.getURL());
            }
        };

        // Removed first so that only the new span handles taps on that range.
        strBuilder.removeSpan(span);

        strBuilder.setSpan(clickable, start, end, flags);
    }

    protected static void setTextViewHTML(TextView text, String html, String title)
    {
        // The spans are built on the parsed sequence, so markup is not shown; Linkify drops the
        // links it finds there, so the markup's own links are put back after it.
        Spanned sequence = Html.fromHtml(html);
        SpannableString spannableString = new SpannableString(sequence);
        URLSpan[] anchors = spannableString.getSpans(0, sequence.length(), URLSpan.class);
        Linkify.addLinks(spannableString, Linkify.ALL);
        for (URLSpan anchor : anchors)
        {
            // Offsets come from sequence, whose text matches the copy, so each markup link goes
            // back to its exact range.
            spannableString.setSpan(anchor, sequence.getSpanStart(anchor), sequence.getSpanEnd(anchor), sequence.getSpanFlags(anchor));
        }
        // Now holds both the markup links and the ones Linkify found; each is turned into an
        // in-app link.
        URLSpan[] urls = spannableString.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls)
        {
            makeLinkClickable(spannableString, span, title);
        }
        text.setText(spannableString);
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        // Only reacts while the fragment is attached: it hides the spinner and shows the error
        // message in a dialog.
        if (getActivity() != null)
        {
            error.printStackTrace();
            mActivity.setSupportProgressBarIndeterminateVisibility(false);
            ViewUtils.showDialog(mActivity, error.getMessage());
        }
    }

    @Override
    public void onResponse(ZalberenResponse<Mission> response)
    {
        // Stores the fetched mission for getMission, onResume and onClick, then fills the view.
        mMission = response.response.data;
        populateData();
    }

    /**
     * Only the feed button uses this listener; it opens the mission's yap feed through the host's
     * NavigationCallback.
     */
    @Override
    public void onClick(View v)
    {
        ((NavigationCallback) mActivity).navigateTo(MissionYapFeedFragment.newInstance(mMission));
    }
    
    // Maps a mission rule type to its requirement icon
    public static int getMissionRequirementDrawable(int type)
    {
        // 0 is returned for any type not listed, and populateMissionRequirements then leaves that
        // rule out.
        int result = 0;
        switch(type)
        {
            case MissionRule.OVERALL_EXPERIENCE:
                result = R.drawable.mission_overall_ex;
                break;
            case MissionRule.VIDEO:
                result = R.drawable.mission_icon_video_green;
                break;
            case MissionRule.STORY:
                result = R.drawable.mission_icon_story_green;
                break;
            case MissionRule.LOCATION:
                result = R.drawable.mission_icon_location_green;
                break;
            case MissionRule.STYLIZED_TEXT:
                result = R.drawable.mission_icon_text_green;
                break;
            case MissionRule.PHOTO:
                result = R.drawable.mission_icon_camera_green;
                break;
            case MissionRule.BRAND:
                result = R.drawable.mission_icon_brand;
                break;
        }
        
        return result;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // When leaving, hides the spinner and blanks a custom title, using getActivity() if
        // mActivity is not set.
        if (mActivity == null)
        {
            mActivity = (ActionBarActivity)getActivity();
        }
        
        if (mActivity != null)
        {
            mActivity.setSupportProgressBarIndeterminateVisibility(false);
            if (mActivity instanceof CustomTitleActionBarListener)
            {
                ((CustomTitleActionBarListener)mActivity).setCustomTitle("");
            }
        }
        
        // Remove all child views
        ((ViewGroup)mMissionView).removeAllViews();
        // Cleared last, after the host has been used above.
        mActivity = null;
    }
}
