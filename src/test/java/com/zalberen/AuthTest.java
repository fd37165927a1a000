/*
 * Robolectric tests of account flows against StubServer: sign-up by form, Twitter or Facebook
 * through the category picker, then sign-out and login again, plus a guest's sign-in prompt and
 * the login form's errors. Activities are chained by hand. open clicks a view and follows what it
 * starts. handBack passes a finished child's result code and intent to its parent, then follows
 * what the parent starts. signedIn and pickCategoryAndRegister combine these to reach
 * HomeActivity. Replies come in after the click, so each step waits on waitFor, for a started
 * activity, a finishing screen or an alert dialog.
 */
package com.zalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.zalberen.ui.activities.NeedSigninPopupActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/**
 * Signing up (form or Twitter, then the category picker), logging out and logging in again from
 * the launcher, and the errors that the login form and the web service give.
 */
public class AuthTest extends AppHost {

    /**
     * Runs before each test, so the stub server starts every test from the same reset state; the
     * sign-up tests create accounts on it.
     */
    @Before
    public void resetServer() {
        StubServer.reset();
    }

    @Test
    public void newUserSignsUpLogsOutAndLogsInAgain() throws Exception {
        Activity launcher = launch();
        Activity signUp = open(launcher, R.id.fragment_getstarted_register_email_button);
        type(signUp, R.id.signup_username, "newbie");
        type(signUp, R.id.signup_email, "newbie@example.com");
        type(signUp, R.id.signup_password, "secret12");
        signUp.findViewById(R.id.signup_register_button).performClick();
        // The register click opens the category picker, which must be answered before the sign-up
        // screen finishes and home appears.
        HomeActivity home = pickCategoryAndRegister(launcher, signUp);
        assertEquals("newbie", userName(home));

        // logOut returns the launcher that signing out opens, and the login screen is started from
        // that new launcher.
        Activity again = logOut(home);
        Activity login = open(again, R.id.fragment_getstarted_login_button);
        logIn(login, "newbie", "secret12");
        // The login result goes back to again, the launcher that opened the login screen, which
        // then starts home for the same user.
        assertEquals("newbie", userName(signedIn(again, login)));
    }

    @Test
    public void twitterUserSignsUpLogsOutAndLogsInAgain() throws Exception {
        Activity launcher = launch();
        Activity signUp = open(launcher, R.id.fragment_getstarted_register_email_button);
        signUp.findViewById(R.id.signup_twitter_button).performClick();
        HomeActivity home = pickCategoryAndRegister(launcher, signUp);
        String name = userName(home);
        // Only the prefix of a Twitter user's name is known in advance, so the name is read from
        // home and must match again after the later login.
        assertTrue(name.startsWith("twitter_user_"));

        Activity again = logOut(home);
        Activity login = open(again, R.id.fragment_getstarted_login_button);
        login.findViewById(R.id.login_twitter_button).performClick();
        assertEquals(name, userName(signedIn(again, login)));
    }

    @Test
    public void facebookUserIsToldToSignUpFirstThenSignsUpLogsOutAndLogsInAgain() throws Exception {
        Activity launcher = launch();
        Activity login = open(launcher, R.id.fragment_getstarted_login_button);
        login.findViewById(R.id.login_facebook_button).performClick();
        // A Facebook login before any sign-up fails with this server message, which shows in an
        // alert after the progress dialog.
        assertEquals("No account is linked to this Facebook user yet: please sign up", serverMessage());
        // Backing out of the login screen must leave the first launcher running, because the
        // sign-up is opened from it next.
        login.onBackPressed();
        assertFalse(launcher.isFinishing());

        Activity signUp = open(launcher, R.id.fragment_getstarted_register_email_button);
        signUp.findViewById(R.id.signup_facebook_button).performClick();
        HomeActivity home = pickCategoryAndRegister(launcher, signUp);
        String name = userName(home);
        // The sign-up's session ends when the new user loads; the next login's stays open after
        // signing out, so the third one goes through the open session.
        for (int i = 0; i < 2; i++) {
            Activity again = logOut(home);
            Activity loginAgain = open(again, R.id.fragment_getstarted_login_button);
            loginAgain.findViewById(R.id.login_facebook_button).performClick();
            // home is replaced each round so the next logOut signs out of the home that the last
            // login opened.
            home = signedIn(again, loginAgain);
            assertEquals(name, userName(home));
        }
    }

    @Test
    public void guestLogsInFromTheSignInPromptOfTheActivityTab() throws Exception {
        // The explore button reaches home as a guest; tapping the activity tab then starts the
        // sign-in prompt rather than showing content.
        Activity home = open(launch(), R.id.fragment_getstarted_explore);
        Activity prompt = open(home, R.id.activity_container);
        assertTrue(prompt instanceof NeedSigninPopupActivity);
        Activity login = open(prompt, R.id.need_signin_login_button);
        logIn(login, "ann", "secret1");
        assertTrue(waitFor(login::isFinishing));
        // The login's result is handed to the prompt, which finishes with RESULT_OK for whatever
        // opened it.
        handBack(prompt, login);
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
    }

    @Test
    public void loginShowsTheEmptyFieldTheServersMessageAndTheLostPasswordPage() throws Exception {
        Activity login = open(launch(), R.id.fragment_getstarted_login_button);

        // With the password empty, only the password field gets an error message; the user name
        // field keeps none.
        logIn(login, "ann", "");
        assertNull(((EditText) login.findViewById(R.id.fragment_login_edtxt_username)).getError());
        assertEquals("Please fill in your password to login.",
                ((EditText) login.findViewById(R.id.fragment_login_edtxt_password)).getError().toString());

        // A wrong password reaches the server, whose refusal shows as a dialog message and leaves
        // the login screen open and the user signed out.
        logIn(login, "ann", "wrong-password");
        assertEquals("Wrong user name or password", serverMessage());
        assertFalse(login.isFinishing());
        assertFalse(ZalberenWebService.getInstance(login).isUserLoggedIn());

        login.findViewById(R.id.forgot_password).performClick();
        // getNextStartedActivity also removes the intent from the queue; its data must be the
        // url_lost_password string.
        assertEquals(login.getString(R.string.url_lost_password), shadowOf(login).getNextStartedActivity().getDataString());
    }

    /** Waits for the message dialog that follows the progress dialog, and answers its message. */
    private static String serverMessage() throws InterruptedException {
        // ProgressDialog is a subclass of AlertDialog, so waiting for any alert could return the
        // progress dialog; only a later non-progress dialog is the server's message.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Clicks the view and follows the activity that the click starts. */
    private static Activity open(Activity from, int viewId) throws Exception {
        from.findViewById(viewId).performClick();
        return next(from);
    }

    private static Activity next(Activity from) throws Exception {
        // Peeking leaves the intent queued for follow to take; the wait covers activities started
        // after a background reply rather than in the click itself.
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivity() != null));
        return follow(from);
    }

    /** Picks a category in the picker that the sign-up opened, and lands on the home shell. */
    private static HomeActivity pickCategoryAndRegister(Activity launcher, Activity signUp) throws Exception {
        Activity welcome = next(signUp);
        ListView grid = ((PullToRefreshListView) welcome.findViewById(R.id.categories_gridview)).getRefreshableView();
        // The categories arrive after the picker opens, so the Sports cell is polled for before it
        // is clicked.
        assertTrue(waitFor(() -> findCell(grid, "Sports") != null));
        findCell(grid, "Sports").performClick();
        // Done finishes the picker; its result goes to the sign-up screen, which then has to
        // finish with its own result for the launcher.
        welcome.findViewById(R.id.welcome_done_button).performClick();
        handBack(signUp, welcome);
        return signedIn(launcher, signUp);
    }

    /** Waits for the sign-in screen to close and hands its result to the screen that opened it. */
    private static HomeActivity signedIn(Activity parent, Activity signIn) throws Exception {
        assertTrue(waitFor(signIn::isFinishing));
        // The cast fails the test if the parent starts anything other than HomeActivity.
        return (HomeActivity) handBack(parent, signIn);
    }

    /** Signs out from the side menu's settings and returns the launcher that opens. */
    private static Activity logOut(HomeActivity home) throws Exception {
        // The settings view opens within home; idling the main looper lets it be laid out so the
        // sign-out button can be found and clicked.
        home.findViewById(R.id.settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.signOutBtn).performClick();
        // Sign-out clears the logged-in state within the click itself, before the launcher it
        // starts is followed.
        assertFalse(ZalberenWebService.getInstance(home).isUserLoggedIn());
        Activity launcher = follow(home);
        assertTrue(launcher instanceof GetStartedActivity);
        return launcher;
    }

    /**
     * Fills both fields, even with an empty string, and clicks login without waiting, so callers
     * wait for a dialog or for the screen to finish.
     */
    private static void logIn(Activity login, String userName, String password) {
        type(login, R.id.fragment_login_edtxt_username, userName);
        type(login, R.id.fragment_login_edtxt_password, password);
        login.findViewById(R.id.fragment_login_btn_login).performClick();
    }

    /**
     * Replaces the whole field text in one change.
     */
    private static void type(Activity activity, int fieldId, String text) {
        ((EditText) activity.findViewById(fieldId)).setText(text);
    }

    private static String userName(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.user_name_textview)).getText().toString();
    }

    /** Gives the parent the result that the finished child set, and follows what it starts. */
    private static Activity handBack(Activity parent, Activity child) throws Exception {
        // The child's own starting intent is passed as the request, so the parent's result handler
        // sees the intent that started that child.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        return follow(parent);
    }

    /** The grid cell that shows the text, or null. */
    private static View findCell(ListView grid, String text) {
        ArrayList<View> found = new ArrayList<>();
        grid.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText finds text views whose text contains the given string, ignoring case;
        // the cell, not its label, takes the click, so the first match's parent is returned.
        return found.isEmpty() ? null : (View) found.get(0).getParent();
    }
}
