/*
 * Edits which email notification types a user receives. onCreate takes the user from the arguments
 * and requests the list of notification types. When the list arrives, one checkable row per type
 * is added to the container, tagged with the type's key and checked from the user's stored
 * preferences. The buttons either set all rows on or off, or save. Saving rebuilds the user's
 * preference array from the rows and sends the whole user through UserService.updateProfile. On
 * success the updated user becomes the logged-in user and the host activity is asked to display
 * it.
 */
package com.zalberen.ui.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.model.NotificationPreference;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.NotificationService;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.ui.MainNavigationHandler;
import com.zalberen.util.FontManager;
import com.zalberen.util.ViewUtils;

import java.util.Map;
import java.util.Set;

public class EditUserProfileEmailFragment extends Fragment implements Response.Listener<ZalberenResponse<String>>,
        Response.ErrorListener
{
    protected ActionBarActivity mActivity;
    private User mUser;
    private View mRootView;
    private Button mAllOnButton;
    private Button mAllOffButton;
    private Button mSaveButton;
    /**
     * Notification types returned by the server as a JSON object mapping key to label. It stays
     * null until that reply arrives, which save uses to tell whether the rows exist.
     */
    private Set<Map.Entry<String, JsonElement>> notificationEntrySet;
    /**
     * Holds one CheckedTextView per notification type; it is set in onCreateView and filled by the
     * types listener.
     */
    private ViewGroup notificationItemContainer;

    private void save()
    {
        // One preference per row, in row order.
        NotificationPreference[] notifPrefs = new NotificationPreference[notificationItemContainer.getChildCount()];
        for (int i = 0; i < notificationItemContainer.getChildCount(); i++)
        {
            // Every child is cast to CheckedTextView, so the container must hold only the rows
            // added by the types listener.
            CheckedTextView child = (CheckedTextView) notificationItemContainer.getChildAt(i);
            String key = (String) child.getTag();
            notifPrefs[i] = new NotificationPreference();
            // Tag keys are parsed back into numbers: a row tagged "3" becomes type 3, and a
            // non-numeric key throws NumberFormatException.
            notifPrefs[i].type = Integer.valueOf(key);
            notifPrefs[i].enabled = child.isChecked();
        }

        // The whole preference array is replaced, so any type without a row is dropped from the
        // saved profile; before the rows are built (types not loaded yet, or their request failed)
        // the stored preferences are kept.
        if (notificationEntrySet != null)
        {
            mUser.notificationPreferences = notifPrefs;
        }

        // The whole user object is sent, not just its preferences, and this same instance is
        // stored as the logged-in user once the update succeeds.
        UserService.updateProfile(mUser, this, this);
        // Both onResponse and onErrorResponse turn the spinner off again.
        mActivity.setSupportProgressBarIndeterminateVisibility(true);
    }

    private NotificationPreference findNotificationPref(String key)
    {
        // Searches the stored preferences in order and returns null when none has the given type.
        for (int i = 0; i < mUser.notificationPreferences.length; i++)
        {
            if (mUser.notificationPreferences[i].type == Integer.valueOf(key))
            {
                return mUser.notificationPreferences[i];
            }
        }
        return null;
    }

    private void setAllOff()
    {
        setChecked(notificationItemContainer, false);
    }

    private void setAllOn()
    {
        setChecked(notificationItemContainer, true);
    }

    /**
     * Skips any child that is not a CheckedTextView, unlike save, which casts every child.
     */
    private void setChecked(ViewGroup container, boolean checked)
    {
        for (int i = 0; i < container.getChildCount(); i++)
        {
            View child = container.getChildAt(i);
            if (child instanceof CheckedTextView)
            {
                ((CheckedTextView) child).setChecked(checked);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The user comes from the arguments under EditUserProfileFragment.KEY_USER, and edits
        // change this instance directly.
        mUser = (User) getArguments().getSerializable(EditUserProfileFragment.KEY_USER);
        // The host must be an ActionBarActivity or this cast throws.
        mActivity = (ActionBarActivity) getActivity();

        Response.Listener<ZalberenResponse<JsonElement>> listener = new Response.Listener<ZalberenResponse<JsonElement>>()
        {
            @Override
            public void onResponse(ZalberenResponse<JsonElement> resp)
            {
                Log.d("Email notifications", resp.response.data.toString());
                // The rows are built only when this response arrives; saving before then sends the
                // stored preferences unchanged.
                notificationEntrySet = ((JsonObject) resp.response.data).entrySet();

                // Each row is inflated in code, so it gets the regular app font here.
                Typeface tf = FontManager.getInstance(ZalberenApplication.getInstance()).getZalberenRegularFont();
                LayoutInflater inflater =
                        (LayoutInflater) mActivity.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                for (Map.Entry<String, JsonElement> entry : notificationEntrySet)
                {
                    // Inflated with the container as parent so it gets the right layout params,
                    // then attached explicitly by addView below.
                    CheckedTextView child =
                            (CheckedTextView) inflater.inflate(R.layout.profile_email_notification_item,
                                    notificationItemContainer, false);
                    child.setTypeface(tf);
                    // The string key serves both as the lookup tag for findViewWithTag below and
                    // as the value save parses back into a type.
                    child.setTag(entry.getKey());
                    child.setText(entry.getValue().getAsString());
                    child.setOnClickListener(emailNotifItemClickListener);
                    notificationItemContainer.addView(child);
                }

                // Applies the saved state; a preference whose type the server no longer lists has
                // no row and is skipped.
                for (int i = 0; i < mUser.notificationPreferences.length; i++)
                {
                    String key = String.valueOf(mUser.notificationPreferences[i].type);
                    // findViewWithTag compares tags with equals, so the string built from the type
                    // finds the row whose key has the same digits.
                    CheckedTextView child = (CheckedTextView) notificationItemContainer.findViewWithTag(key);
                    if (child != null)
                    {
                        child.setChecked(mUser.notificationPreferences[i].enabled);
                    }
                }
            }
        };

        // The fragment is the error listener, so a failed load shows a dialog and leaves the
        // container empty. Rows can only be added if onCreateView has set
        // notificationItemContainer before the reply arrives.
        NotificationService.getNotificationTypes(listener, this);
    }

    View.OnClickListener emailNotifItemClickListener = new View.OnClickListener()
    {
        // Each row toggles itself; nothing is sent until Save is pressed.
        @Override
        public void onClick(View v)
        {
            ((CheckedTextView) v).toggle();
        }
    };

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Context ctx = getActivity();
        // Hosts that implement CustomTitleActionBarListener set the title themselves; any other
        // host must be an ActionBarActivity, whose support action bar is titled directly.
        if (ctx instanceof CustomTitleActionBarListener)
        {
            ((CustomTitleActionBarListener) ctx).setCustomTitle(R.string.email_notif_settings);
        }
        else
        {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.email_notif_settings));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.fragment_profile_email_notification, null);
        mAllOnButton = (Button) mRootView.findViewById(R.id.allOnButton);
        mAllOffButton = (Button) mRootView.findViewById(R.id.allOffButton);
        mSaveButton = (Button) mRootView.findViewById(R.id.saveButton);

        // The three buttons share one listener, which dispatches on the view id.
        mAllOnButton.setOnClickListener(onButtonClickedListener);
        mAllOffButton.setOnClickListener(onButtonClickedListener);
        mSaveButton.setOnClickListener(onButtonClickedListener);

        FontManager.getInstance(ZalberenApplication.getInstance()).setFont(mSaveButton);
        FontManager.getInstance(ZalberenApplication.getInstance()).setFont(mAllOnButton);
        FontManager.getInstance(ZalberenApplication.getInstance()).setFont(mAllOffButton);

        notificationItemContainer = (ViewGroup) mRootView.findViewById(R.id.notification_item_container);
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        // Handles failures of both the type-list request and the profile update.
        ViewUtils.showDialog(mActivity, error.getMessage());
        mActivity.setSupportProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onResponse(ZalberenResponse<String> resp)
    {
        // The edited user replaces the application's logged-in user only after the server accepts
        // the update.
        ZalberenApplication.getInstance().setLoggedUser(mUser);
        // Shows the server's reply text as the dialog message.
        ViewUtils.showDialog(mActivity, resp.response.data);

        // Next the host is asked to display the user; the host must implement
        // MainNavigationHandler.FeedItemDisplayer or the cast after this line throws.
        mActivity.setSupportProgressBarIndeterminateVisibility(false);
        ((MainNavigationHandler.FeedItemDisplayer) mActivity).onDisplayFeedItem(mUser);
    }

    private View.OnClickListener onButtonClickedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {
                case R.id.saveButton:
                    save();
                    break;
                case R.id.allOnButton:
                    setAllOn();
                    break;
                case R.id.allOffButton:
                    setAllOff();
                    break;

                // Any other view id does nothing.
                default:
                    break;
            }
        }
    };
}
