/*
 * Lets the logged-in user change their password. The three fields are read only when the button is
 * pressed. onClick checks them locally and, if they pass, sends the current and new passwords
 * through UserService.changePassword, with the fragment as both success and error listener. Each
 * reply turns off the progress spinner that onClick turned on and shows a dialog: a fixed success
 * message or the error's message.
 */
package com.zalberen.ui.fragments;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.ZalberenApplication;
import com.zalberen.io.model.User;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.UserService;
import com.zalberen.ui.CustomTitleActionBarListener;
import com.zalberen.util.FontManager;
import com.zalberen.util.ViewUtils;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener, Response.ErrorListener,
        Response.Listener<ZalberenResponse<String>>
{
    private Button changePasswordBtn;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private EditText currentPasswordEdit;
    private View mRootView;
    private User mUser;
    protected ActionBarActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The host must be an ActionBarActivity or this cast throws; the cached reference controls
        // the progress spinner in every later step.
        mActivity = (ActionBarActivity) getActivity();

        if (mUser == null)
        {
            // Falls back to the logged-in user from the application when no user has been set.
            mUser = ZalberenApplication.getInstance().getLoggedUser();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        mRootView = inflater.inflate(R.layout.fragment_change_password, container, false);

        changePasswordBtn = (Button) mRootView.findViewById(R.id.changePasswordBtn);
        changePasswordBtn.setOnClickListener(this);

        newPasswordEdit = (EditText) mRootView.findViewById(R.id.newPasswordEditText);
        confirmPasswordEdit = (EditText) mRootView.findViewById(R.id.confirmPasswordEditText);
        currentPasswordEdit = (EditText) mRootView.findViewById(R.id.currentPasswordEditText);

        // Gives each of the four views the app font, using the FontManager instance for the
        // application context.
        FontManager.getInstance((Application) getActivity().getApplicationContext()).setFont(newPasswordEdit);
        FontManager.getInstance((Application) getActivity().getApplicationContext()).setFont(confirmPasswordEdit);
        FontManager.getInstance((Application) getActivity().getApplicationContext()).setFont(currentPasswordEdit);
        FontManager.getInstance((Application) getActivity().getApplicationContext()).setFont(changePasswordBtn);
        return mRootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Context ctx = getActivity();
        // Hosts that implement CustomTitleActionBarListener set the title themselves. Any other
        // host has its support action bar titled directly, which again requires an
        // ActionBarActivity.
        if (ctx instanceof CustomTitleActionBarListener)
        {
            ((CustomTitleActionBarListener) ctx).setCustomTitle(R.string.change_password);
        }
        else
        {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.change_password));
        }
    }

    @Override
    public void onClick(View view)
    {
        // The checks run in order and stop at the first failure, each flagging the field at fault.
        // A mismatch is reported on the confirm field even when the new password is also too
        // short.
        if (!newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString()))
        {
            confirmPasswordEdit.setError(getResources().getString(R.string.password_not_matching));
        }
        else if (newPasswordEdit.getText().toString().length() < 7)
        {
            // Fewer than 7 characters fails: "abcdef" (6) is rejected, while "abcdefg" (7) passes
            // on to the request. The current password is not checked here; only the server checks
            // it.
            newPasswordEdit.setError(getResources().getString(R.string.password_too_short));
        }
        else
        {
            // Text is read fresh from the fields at click time; nothing is kept between clicks.
            UserService.changePassword(currentPasswordEdit.getText().toString(), newPasswordEdit.getText().toString(),
                    this, this);
            mActivity.setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    @Override
    public void onResponse(ZalberenResponse<String> resp)
    {
        mActivity.setSupportProgressBarIndeterminateVisibility(false);
        // The response body is ignored, and the success dialog always shows the same string
        // resource.
        ViewUtils.showDialog(getActivity(), getString(R.string.change_password_success));
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        mActivity.setSupportProgressBarIndeterminateVisibility(false);
        // Any failure, from the network or the server, shows the error's own message.
        ViewUtils.showDialog(getActivity(), error.getMessage());
    }
    
    private TextWatcher textWatcher = new TextWatcher()
    {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }
        
        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };
}
