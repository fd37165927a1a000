package com.zalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.stubs.StubServer;
import com.zalberen.ui.activities.GetStartedActivity;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.activities.LoginActivity;
import com.zalberen.ui.activities.SignUpActivity;
import com.zalberen.ui.activities.WelcomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/**
 * Signing up, logging out and logging in from the launcher, and the errors that the forms and
 * the web service give.
 */
public class AuthTest extends AppHost {

    @Before
    public void resetServer() {
        StubServer.reset();
    }

    @Test
    public void newUserSignsUpLogsOutAndLogsInAgain() throws Exception {
        Activity launcher = launch();
        launcher.findViewById(R.id.fragment_getstarted_register_email_button).performClick();
        SignUpActivity signUp = (SignUpActivity) follow(launcher);
        type(signUp, R.id.signup_username, "newbie");
        type(signUp, R.id.signup_email, "newbie@example.com");
        type(signUp, R.id.signup_password, "secret12");
        signUp.findViewById(R.id.signup_register_button).performClick();

        WelcomeActivity welcome = (WelcomeActivity) follow(signUp);
        ListView grid = ((PullToRefreshListView) welcome.findViewById(R.id.categories_gridview)).getRefreshableView();
        assertTrue(waitFor(() -> findText(grid, "Sports") != null));
        findText(grid, "Sports").performClick();
        welcome.findViewById(R.id.welcome_done_button).performClick();
        handBack(signUp, welcome);
        assertTrue(waitFor(signUp::isFinishing));

        HomeActivity home = (HomeActivity) handBack(launcher, signUp);
        assertEquals("newbie", ((TextView) home.findViewById(R.id.user_name_textview)).getText().toString());

        home.findViewById(R.id.settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.signOutBtn).performClick();
        assertFalse(ZalberenWebService.getInstance(home).isUserLoggedIn());
        Activity again = follow(home);
        assertTrue(again instanceof GetStartedActivity);
        assertTrue(home.isFinishing());

        again.findViewById(R.id.fragment_getstarted_login_button).performClick();
        LoginActivity login = (LoginActivity) follow(again);
        logIn(login, "newbie", "secret12");
        assertTrue(waitFor(login::isFinishing));
        home = (HomeActivity) handBack(again, login);
        assertEquals("newbie", ((TextView) home.findViewById(R.id.user_name_textview)).getText().toString());
    }

    @Test
    public void loginShowsTheEmptyFieldAndTheServersMessage() throws Exception {
        Activity launcher = launch();
        launcher.findViewById(R.id.fragment_getstarted_login_button).performClick();
        LoginActivity login = (LoginActivity) follow(launcher);

        logIn(login, "ann", "");
        assertNull(((EditText) login.findViewById(R.id.fragment_login_edtxt_username)).getError());
        assertEquals("Please fill in your password to login.",
                ((EditText) login.findViewById(R.id.fragment_login_edtxt_password)).getError().toString());

        logIn(login, "ann", "wrong-password");
        assertTrue(waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wrong user name or password", shadowOf(dialog).getMessage().toString());
        assertFalse(login.isFinishing());
        assertFalse(ZalberenWebService.getInstance(login).isUserLoggedIn());
    }

    private static void logIn(Activity login, String userName, String password) {
        type(login, R.id.fragment_login_edtxt_username, userName);
        type(login, R.id.fragment_login_edtxt_password, password);
        login.findViewById(R.id.fragment_login_btn_login).performClick();
    }

    private static void type(Activity activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    /** Gives the parent the result that the finished child set, and follows what it starts. */
    private static Activity handBack(Activity parent, Activity child) throws Exception {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        return follow(parent);
    }

    /** The view of the grid that shows the text, or null. */
    private static View findText(ListView grid, String text) {
        ArrayList<View> found = new ArrayList<>();
        grid.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }
}
