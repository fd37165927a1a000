/*
 * Robolectric tests of what the app does at start, built on AppHost's helpers: launch gives the
 * launcher activity, follow gives the activity it started, storeToken seeds a sign-in before
 * launch, and waitFor polls a condition and reports whether it came true. Each test either clicks
 * a launcher button, or stores a token and then checks one of two outcomes. In one, the launcher
 * finishes into HomeActivity. In the other, it stays up behind an alert after the token is
 * refused.
 */
package com.zalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.ui.activities.GetStartedActivity;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.fragments.ExploreFilterFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start: the launcher's choices, browsing as a guest, and the sign-in kept from an
 * earlier run.
 */
public class AppStartTest extends AppHost {

    @Test
    public void launcherShowsLoginSignUpAndExplore() throws Exception {
        Activity launcher = launch();
        assertTrue(launcher instanceof GetStartedActivity);
        assertShows(launcher, R.id.fragment_getstarted_login_button, R.string.login_button);
        assertShows(launcher, R.id.fragment_getstarted_register_email_button, R.string.signup_button);
        assertShows(launcher, R.id.fragment_getstarted_explore, R.string.explore_first);

        // The carousel's next page moves its dot: the first one is checked no more.
        ((ViewPager) launcher.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The dots are the RadioGroup's children in page order, so child 0 is the first page's dot
        // and should lose its check once the pager moves away.
        RadioGroup dots = launcher.findViewById(R.id.radioBtnContainer);
        assertEquals(dots.getChildAt(1).getId(), dots.getCheckedRadioButtonId());
        assertFalse(((RadioButton) dots.getChildAt(0)).isChecked());
    }

    @Test
    public void exploreOpensHomeOnTheExploreTab() throws Exception {
        Activity launcher = launch();
        // No token was stored, so this click starts home as a guest.
        launcher.findViewById(R.id.fragment_getstarted_explore).performClick();
        HomeActivity home = (HomeActivity) follow(launcher);
        // The launcher is already finishing when home is followed, so the click both starts home
        // and ends the launcher.
        assertTrue(launcher.isFinishing());
        assertTrue(home.findViewById(R.id.explore_tab).isSelected());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof ExploreFilterFragment);
    }

    @Test
    public void storedTokenOpensHomeForItsUser() throws Exception {
        storeToken("ann", "secret1");
        Activity launcher = launch();
        // The launcher doesn't finish within launch itself, so waitFor polls until it does, and
        // only then is the started activity followed.
        assertTrue(waitFor(launcher::isFinishing));
        HomeActivity home = (HomeActivity) follow(launcher);
        // The header shows the name stored with the token, and the home tab, not explore, is the
        // selected one.
        assertEquals("ann", ((TextView) home.findViewById(R.id.user_name_textview)).getText().toString());
        assertTrue(home.findViewById(R.id.home_tab).isSelected());
    }

    @Test
    public void storedTokenOpensHomeAfterTheLauncherIsRecreated() throws Exception {
        storeToken("ann", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        // Turned before the user's reply arrives: the first screen's fragment is gone by then.
        ActivityController<GetStartedActivity> controller = Robolectric.buildActivity(GetStartedActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).create().start().resume().recreate();
        // After recreate, controller.get() returns the new instance, which must be the one that
        // finishes and starts home.
        assertTrue(waitFor(controller.get()::isFinishing));
        assertTrue(follow(controller.get()) instanceof HomeActivity);
    }

    @Test
    public void refusedTokenLogsOutAndShowsTheChoices() throws Exception {
        storeToken("no-such-token");
        Activity launcher = launch();
        // A refused token leaves the launcher on screen, with its button container visible once
        // the reply has been handled.
        assertTrue(waitFor(() -> launcher.findViewById(R.id.buttonContainer).isShown()));
        // The refusal also clears the logged-in state held by the web service singleton.
        assertFalse(ZalberenWebService.getInstance(launcher).isUserLoggedIn());
        // The refusal's alert is answered with its positive button, and idling the main looper
        // runs what that click queues; afterwards the launcher is still not finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(launcher.isFinishing());
    }

    /**
     * isShown holds only when the view and all its ancestors are visible; the text is compared as
     * a plain string, so spans in it don't matter.
     */
    private static void assertShows(Activity activity, int viewId, int textId) {
        TextView view = activity.findViewById(viewId);
        assertTrue(view.isShown());
        assertEquals(activity.getString(textId), view.getText().toString());
    }
}
