/*
 * Drives the home shell under Robolectric against StubServer to check profile flows end to end:
 * one's own and another user's profile, blocking, renaming a story, editing name, avatar, birth
 * date and e-mail preferences, changing the password, finding and inviting friends, linking social
 * accounts, a hashtag link and help. Each test gets its home activity from home(), which can store
 * a token for a user and follows the launcher once it finishes. Several tests call endProcess and
 * then home(null, null) to check that a change is still there after a restart. The helpers find
 * shown views by exact text or by type by walking the view tree. They also pull pending
 * starts-for-result off the shadow activity, so a test can hand results back with receiveResult.
 */
package com.zalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.io.ws.ZalberenWebService;
import com.zalberen.stubs.StubServer;
import com.zalberen.ui.activities.BrowserActivity;
import com.zalberen.ui.activities.CameraActivity;
import com.zalberen.ui.activities.GetStartedActivity;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.activities.LoginActivity;
import com.zalberen.ui.activities.StoryNewActivity;
import com.zalberen.ui.fragments.BadgeDetailsFragment;
import com.zalberen.ui.fragments.FilteredPostFragment;
import com.zalberen.ui.fragments.UserProfileFragment;
import com.zalberen.ui.view.BadgeView;
import com.zalberen.ui.view.ExploreSliverView;
import com.zalberen.util.social.FoursquareWrapper;
import com.zalberen.util.social.TwitterWrapper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TimeZone;

/**
 * A user's profiles from the home shell: its own and another's, editing it, its password, finding
 * and inviting friends, linking Twitter and Foursquare, a hashtag's posts and help in the browser.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class ProfilesTest extends AppHost {

    /**
     * Runs before each test, so no test depends on what an earlier one left behind in the server
     * or in static fields.
     */
    @Before
    public void newProcess() throws Exception {
        // The server is reset first, so the data each test sees does not depend on test order.
        StubServer.reset();
        // The Twitter and Foursquare sessions are process-wide; a new process starts without them.
        setStatic(TwitterWrapper.class, "sInstance", null);
        setStatic(FoursquareWrapper.class, "mFoursquareToken", null);
        // The id gets -1L rather than null; Field.set unboxes a Long when the target field is a
        // primitive long.
        setStatic(FoursquareWrapper.class, "mFoursquareId", -1L);
    }

    /**
     * Ann opens her own profile, whose follow button reads as edit profile, then a badge's
     * details, then the settings. From the home tab she opens bob's profile, blocks him, and finds
     * the block button relabelled.
     */
    @Test
    public void opensItsOwnProfileAndItsBadgeAndBlocksAnotherUserFromTheFeed() throws Exception {
        HomeActivity home = home("ann", "secret1");
        home.findViewById(R.id.user_profile_imageview).performClick();
        assertTrue(waitFor(() -> "Ann Archer".equals(text(home, R.id.profile_name))));
        assertEquals(home.getString(R.string.edit_profile), text(home, R.id.followButton));
        assertTrue(waitFor(() -> find(home, "Best flat white in town #coffee") != null));
        find(home, home.getString(R.string.badge_tab)).performClick();
        // The badge tab fills in later, so the test waits for a shown BadgeView instead of
        // clicking at once.
        assertTrue(waitFor(() -> shownView(home.getWindow().getDecorView(), BadgeView.class) != null));
        shownView(home.getWindow().getDecorView(), BadgeView.class).performClick();
        // Runs the pending fragment replacement now, so shown() returns the new fragment rather
        // than the previous one.
        home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(shown(home) instanceof BadgeDetailsFragment);
        // The settings open over the badge before the badge's details arrive.
        home.findViewById(R.id.settings).performClick();
        assertTrue(waitFor(() -> "Ann".equals(text(home, R.id.firstNameEdit))));

        home.findViewById(R.id.home_tab).performClick();
        assertTrue(waitFor(() -> find(home, "bob") != null));
        find(home, "bob").performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        // The more menu is pressed before bob's profile has loaded, and no dialog may appear yet;
        // it is pressed again once his name is shown.
        shadowOf(home).clickMenuItem(R.id.menu_home_more);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(waitFor(() -> "Bob Baker".equals(text(home, R.id.profile_name))));
        shadowOf(home).clickMenuItem(R.id.menu_home_more);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.blockUserBtn).performClick();
        // The positive button confirms the block, and success comes back as a toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> home.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast())));
        // Reopening the menu shows the block button as unblock, so the blocked state outlives the
        // closed dialog.
        shadowOf(home).clickMenuItem(R.id.menu_home_more);
        assertEquals(home.getString(R.string.unblock_user),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.blockUserBtn)).getText().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        home.onBackPressed();
        // Idling lets the back navigation finish before the feed is searched for bob again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(find(home, "bob") != null);
    }

    @Test
    public void renamesItsStoryFromItsProfile() throws Exception {
        HomeActivity home = home("bob", "secret2");
        home.findViewById(R.id.user_profile_imageview).performClick();
        assertTrue(waitFor(() -> "Bob Baker".equals(text(home, R.id.profile_name))));
        find(home, home.getString(R.string.stories_tab)).performClick();
        assertTrue(waitFor(() -> find(home, "Race week") != null));
        View story = find(home, "Race week");
        // find returns the title's TextView; climbing parents up to the ExploreSliverView reaches
        // the story's card, which holds the footer that opens the story menu.
        while (!(story instanceof ExploreSliverView)) {
            story = (View) story.getParent();
        }
        story.findViewById(R.id.footer_textview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.editStory).performClick();
        // The edit request is kept so that its result can later be delivered back to home.
        Intent edit = startedForResult(home);
        StoryNewActivity rename = (StoryNewActivity) follow(home);
        EditText title = (EditText) rename.findViewById(R.id.story_edittext);
        assertEquals("Race week", title.getText().toString());
        title.setText("Race month");
        rename.findViewById(R.id.story_save).performClick();
        assertTrue(waitFor(rename::isFinishing));
        // The rename activity's result code, with no data, is delivered to home by hand. The list
        // must then show the new title and no longer the old one.
        shadowOf(home).receiveResult(edit, shadowOf(rename).getResultCode(), null);
        assertTrue(waitFor(() -> find(home, "Race month") != null));
        assertNull(find(home, "Race week"));
    }

    @Test
    public void editsItsNameAndAvatarAndSeesThemAfterARestart() throws Exception {
        HomeActivity home = home("ann", "secret1");
        home.findViewById(R.id.settings).performClick();
        assertTrue(waitFor(() -> "Ann".equals(text(home, R.id.firstNameEdit))));
        // The avatar before the change is kept so that the later wait can poll until the logged
        // user's image differs from it.
        String seedAvatar = ZalberenApplication.getInstance().getLoggedUser().image;
        ((EditText) home.findViewById(R.id.firstNameEdit)).setText("Annie");

        home.findViewById(R.id.profileCameraIcon).performClick();
        // Item 0 of the photo source dialog is picked, and the start it makes must target
        // CameraActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = startedForResult(home);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // An 8x8 ARGB PNG is written to the cache directory, and its file URI is returned as
        // EXTRA_OUTPUT in the camera result.
        File picture = new File(home.getCacheDir(), "avatar.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(picture)));
        assertTrue(waitFor(() -> !seedAvatar.equals(ZalberenApplication.getInstance().getLoggedUser().image)));
        String avatar = ZalberenApplication.getInstance().getLoggedUser().image;

        // Saving after the upload must show the profile fragment with the new first name and the
        // unchanged last name: Annie Archer.
        home.findViewById(R.id.saveButton).performClick();
        assertTrue(waitFor(() -> shown(home) instanceof UserProfileFragment
                && "Annie Archer".equals(text(home, R.id.profile_name))));

        // After the restart no new sign-in is stored, so the name and avatar come back from kept
        // state or the server; the avatar URL must be unchanged and under the stub server's
        // uploads path.
        endProcess();
        HomeActivity again = home(null, null);
        again.findViewById(R.id.user_profile_imageview).performClick();
        assertTrue(waitFor(() -> "Annie Archer".equals(text(again, R.id.profile_name))));
        assertEquals(avatar, ZalberenApplication.getInstance().getLoggedUser().image);
        assertTrue(avatar.startsWith(StubServer.BASE + "/uploads/"));
    }

    /**
     * Tokyo is ahead of GMT, so a date picked at local midnight is still the previous day in UTC.
     * The test checks that the saved birth date reads back as picked, and that bob's untouched
     * gender survives the save.
     */
    @Test
    public void keepsItsGenderAndThePickedBirthDateEastOfGmt() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is process-wide, so the old one is kept and restored in finally for the
        // tests that follow.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            HomeActivity home = home("bob", "secret2");
            home.findViewById(R.id.settings).performClick();
            assertTrue(waitFor(() -> "Bob".equals(text(home, R.id.firstNameEdit))));
            home.findViewById(R.id.dobEdit).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months are zero-based: month 2 is March, which is why the expected text
            // is Mar. 15 1990.
            picker.updateDate(1990, 2, 15);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            home.findViewById(R.id.saveButton).performClick();
            assertTrue(waitFor(() -> shown(home) instanceof UserProfileFragment));

            home.findViewById(R.id.settings).performClick();
            assertTrue(waitFor(() -> "Bob".equals(text(home, R.id.firstNameEdit))));
            assertEquals("Mar. 15 1990", text(home, R.id.dobEdit));
            assertTrue(((RadioButton) home.findViewById(R.id.maleRadioButton)).isChecked());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void keepsItsEmailPreferencesWhenSavedEarlyOrNoLongerListed() throws Exception {
        // A preference of a type that the server lists no more (9) is kept on the profile.
        String token = storeToken("ann", "secret1");
        // GetByToken's Data object is sent back whole as userProfile, so UpdateProfile receives
        // every field unchanged except the replaced preferences: types 2 and 9, both with Email
        // true.
        JsonObject profile = callServer(token, "UserService.asmx/GetByToken", new JsonObject()).getAsJsonObject("Data");
        profile.add("notificationPreferences", JsonParser.parseString(
                "[{\"NotificationTypeId\":2,\"Email\":true},{\"NotificationTypeId\":9,\"Email\":true}]"));
        JsonObject update = new JsonObject();
        update.add("userProfile", profile);
        callServer(token, "UserService.asmx/UpdateProfile", update);

        HomeActivity home = home(null, null);
        home.findViewById(R.id.settings).performClick();
        assertTrue(waitFor(() -> "Ann".equals(text(home, R.id.firstNameEdit))));
        home.findViewById(R.id.setupEmailButton).performClick();
        // Shows the e-mail setup screen at once, so the save below happens before its list has
        // loaded.
        home.getSupportFragmentManager().executePendingTransactions();
        // Saved before the notification types have arrived.
        home.findViewById(R.id.saveButton).performClick();
        assertTrue(waitFor(() -> shown(home) instanceof UserProfileFragment));

        home.findViewById(R.id.settings).performClick();
        assertTrue(waitFor(() -> "Ann".equals(text(home, R.id.firstNameEdit))));
        home.findViewById(R.id.setupEmailButton).performClick();
        // After reopening, the preference that was set still shows checked and another stays
        // unchecked, so the early save cleared neither.
        assertTrue(waitFor(() -> find(home, "Comments on my yaps") != null));
        assertTrue(((CheckedTextView) find(home, "Comments on my yaps")).isChecked());
        assertFalse(((CheckedTextView) find(home, "Someone follows me")).isChecked());
    }

    @Test
    public void leavesAProfileBeforeItsFailedLoadReturns() throws Exception {
        // Ann's token is stored and home opens on it; DeAuthenticate then ends that session on the
        // server while the app still holds the token, so bob's profile load fails.
        String token = storeToken("ann", "secret1");
        HomeActivity home = home(null, null);
        assertTrue(waitFor(() -> find(home, "bob") != null));
        // The session ends on the server, then bob's profile is left before its load fails.
        callServer(token, "UserService.asmx/DeAuthenticate", new JsonObject());
        find(home, "bob").performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        home.onBackPressed();
        home.getSupportFragmentManager().executePendingTransactions();
        // No toast may appear within waitFor's bound of 1000, so a failure that arrives after the
        // fragment is gone must show nothing.
        assertFalse(waitFor(() -> ShadowToast.shownToastCount() > 0, 1000));
    }

    @Test
    public void changesItsPasswordAndLogsInWithTheNewOne() throws Exception {
        HomeActivity home = home("bob", "secret2");
        home.findViewById(R.id.settings).performClick();
        assertTrue(waitFor(() -> "Bob".equals(text(home, R.id.firstNameEdit))));
        home.findViewById(R.id.changePasswordProfileClickableItemView).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Three tries in order: abc is rejected as too short, with the error on the new password
        // field and no wait. A wrong current password gets the server's message in a dialog. Only
        // the right current password gets the success dialog.
        changePassword(home, "secret2", "abc");
        assertEquals(home.getString(R.string.password_too_short),
                String.valueOf(((EditText) home.findViewById(R.id.newPasswordEditText)).getError()));
        changePassword(home, "wrong-one", "newpass9");
        assertTrue(waitFor(() -> "The current password is wrong".equals(latestDialogMessage())));
        changePassword(home, "secret2", "newpass9");
        assertTrue(waitFor(() -> home.getString(R.string.change_password_success).equals(latestDialogMessage())));

        // Back closes the password screen, and idling lets it go before sign-out is pressed in the
        // settings.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.signOutBtn).performClick();
        // Signing out leads to the launcher screen. Logging in as bob with newpass9 must finish
        // the login activity and leave the web service logged in, so the server took the new
        // password.
        Activity launcher = follow(home);
        launcher.findViewById(R.id.fragment_getstarted_login_button).performClick();
        LoginActivity login = (LoginActivity) follow(launcher);
        ((EditText) login.findViewById(R.id.fragment_login_edtxt_username)).setText("bob");
        ((EditText) login.findViewById(R.id.fragment_login_edtxt_password)).setText("newpass9");
        login.findViewById(R.id.fragment_login_btn_login).performClick();
        assertTrue(waitFor(login::isFinishing));
        assertTrue(ZalberenWebService.getInstance(login).isUserLoggedIn());
    }

    @Test
    public void findsAFriendByAnAddressBookEmail() throws Exception {
        // Registers the Contacts provider below under the contacts authority, so the address-book
        // search reads its two e-mails.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        HomeActivity home = home("dan", "secret3");
        home.findViewById(R.id.user_profile_imageview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).clickMenuItem(R.id.menu_invite);
        shadowOf(Looper.getMainLooper()).idle();

        home.findViewById(R.id.findFromAbBtn).performClick();
        ListView list = ((PullToRefreshListView) home.findViewById(R.id.searchResultListView)).getRefreshableView();
        assertTrue(waitFor(() -> find(list, "bob") != null));
        // Exactly one result row, bob's, is expected from the two e-mails. Header and footer views
        // are subtracted because a ListView that has them wraps its adapter, and the wrapper's
        // count includes them.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    @Test
    public void invitesByEmail() throws Exception {
        HomeActivity home = home("ann", "secret1");
        // Position 1 of the side menu opens the invite screen; the coin text starting with Earn
        // shows that it has loaded.
        shadowOf((ListView) home.findViewById(R.id.menu_list)).performItemClick(1);
        assertTrue(waitFor(() -> String.valueOf(text(home, R.id.inviteCoinTextView)).startsWith("Earn")));

        home.findViewById(R.id.emailItemView).performClick();
        assertTrue(waitFor(() -> startedForResult(home) != null));
        // The e-mail share is started as a chooser for a result; the actual e-mail intent is its
        // EXTRA_INTENT, and its text must end with ann's /ann path.
        Intent chooser = startedForResult(home);
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("/ann"));
        // Handing back RESULT_OK must switch the title to the check_back text.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> home.getString(R.string.check_back).equals(text(home, R.id.inviteTextTitle))));
    }

    @Test
    public void linksItsTwitterAndFoursquareAccounts() throws Exception {
        HomeActivity home = home("ann", "secret1");
        home.findViewById(R.id.settings).performClick();
        assertTrue(waitFor(() -> "Ann".equals(text(home, R.id.firstNameEdit))));
        View twitter = home.findViewById(R.id.twitterProfileClickAbleItemView);
        assertFalse(twitter.isSelected());
        twitter.performClick();
        // Twitter links on one click, and selection marks a linked account; Foursquare goes
        // through a sign-in WebView shown in a dialog.
        assertTrue(waitFor(twitter::isSelected));

        // The sign-in page sends the browser on to the app's callback with a token.
        View foursquare = home.findViewById(R.id.foursqureProfileClickAbleItemView);
        foursquare.performClick();
        WebView signIn = (WebView) shownView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // The last loaded URL is fetched with redirects turned off, so the Location header can be
        // fed to the WebViewClient's onPageStarted as the browser would report it.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(signIn).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        shadowOf(signIn).getWebViewClient().onPageStarted(signIn, page.getHeaderField("Location"), null);
        assertTrue(waitFor(foursquare::isSelected));

        // Both accounts must still show as linked after a restart without a new sign-in.
        endProcess();
        HomeActivity again = home(null, null);
        again.findViewById(R.id.settings).performClick();
        assertTrue(waitFor(() -> "Ann".equals(text(again, R.id.firstNameEdit))));
        assertTrue(again.findViewById(R.id.twitterProfileClickAbleItemView).isSelected());
        assertTrue(again.findViewById(R.id.foursqureProfileClickAbleItemView).isSelected());
    }

    @Test
    public void opensAHashtagsPostsFromItsLink() throws Exception {
        storeToken("bob", "secret2");
        JsonObject search = new JsonObject();
        search.addProperty("search", "#coffee");
        // The Typeahead search for #coffee returns the hashtag's id as the first Data entry's Id,
        // and the link below is built from it.
        long coffee = callServer(null, "SearchService.asmx/Typeahead", search).getAsJsonArray("Data")
                .get(0).getAsJsonObject().get("Id").getAsLong();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zalberen://hashtag/" + coffee));
        assertEquals(GetStartedActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        // The launcher gets the link as its intent and must pass it on to home. Home opens
        // FilteredPostFragment showing the coffee post and not the running one.
        Activity launcher = Robolectric.buildActivity(GetStartedActivity.class, link).setup().get();
        assertTrue(waitFor(launcher::isFinishing));
        HomeActivity home = (HomeActivity) follow(launcher);
        assertTrue(shown(home) instanceof FilteredPostFragment);
        assertTrue(waitFor(() -> find(home, "Best flat white in town #coffee") != null));
        assertNull(find(home, "Ran 10k along the river #running"));
    }

    @Test
    public void opensHelpInTheBrowser() throws Exception {
        HomeActivity home = home("ann", "secret1");
        home.findViewById(R.id.help_icon).performClick();
        // The help icon's start is followed into BrowserActivity, which must load the help URL
        // resource and take the help string as its title.
        BrowserActivity browser = (BrowserActivity) follow(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.url_zalberen_help),
                shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(home.getString(R.string.help), browser.getCustomTitle());
    }

    /** The address book: one known and one unknown e-mail. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Returns the same two rows for any query, one value each. The projection must therefore
         * have exactly one column, or MatrixCursor.addRow throws for a row of the wrong length.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"bob@example.com"});
            cursor.addRow(new Object[] {"nobody@example.com"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert gives null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The home shell as the launcher opens it for a stored sign-in (that of the given user, if any). */
    private static HomeActivity home(String userName, String password) throws Exception {
        // With a null user name no token is stored, so the launcher uses whatever sign-in is
        // already kept, such as the one kept across endProcess.
        if (userName != null) {
            storeToken(userName, password);
        }
        Activity launcher = launch();
        assertTrue(waitFor(launcher::isFinishing));
        HomeActivity home = (HomeActivity) follow(launcher);
        // Idling runs the work posted to the main looper, such as the first fragment, before the
        // test touches any view.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /**
     * The new and confirm fields always get the same value, so only the length rule and the
     * current-password check can fail.
     */
    private static void changePassword(Activity home, String current, String newPassword) {
        ((EditText) home.findViewById(R.id.currentPasswordEditText)).setText(current);
        ((EditText) home.findViewById(R.id.newPasswordEditText)).setText(newPassword);
        ((EditText) home.findViewById(R.id.confirmPasswordEditText)).setText(newPassword);
        home.findViewById(R.id.changePasswordBtn).performClick();
    }

    /** The next activity started for a result, left on the list; the plain starts listed before it are dropped. */
    private static Intent startedForResult(Activity activity) {
        ShadowActivity.IntentForResult next;
        // Activity.startActivity goes through startActivityForResult with request code -1, so
        // plain starts sit in the same list; they are removed here. The first real request is only
        // peeked, so receiveResult can still match it. Returns null when the list runs out.
        while ((next = shadowOf(activity).peekNextStartedActivityForResult()) != null && next.requestCode == -1) {
            shadowOf(activity).getNextStartedActivityForResult();
        }
        return next == null ? null : next.intent;
    }

    private static Fragment shown(HomeActivity home) {
        // The fragment in the home_content pane, or null when none is there.
        return home.getSupportFragmentManager().findFragmentById(R.id.home_content);
    }

    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no alert dialog or no message exists yet, so a waitFor comparing it with
        // a string keeps polling instead of throwing.
        return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Gives null for a missing view, so waitFor lambdas don't throw while a screen is still
        // loading.
        return view == null ? null : view.getText().toString();
    }

    private static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The shown text view under the given view whose whole text is the given one, or null. */
    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches a case-insensitive substring, so each hit is checked again for
        // an exact match after removing U+FFFC object-replacement characters and trimming.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // A post's text starts with its mood's emoji.
            if (view.isShown() && ((TextView) view).getText().toString().replace("\uFFFC", "").trim().equals(text)) {
                return view;
            }
        }
        return null;
    }

    /** The first shown view of the given type under the given view, or null. */
    private static View shownView(View root, Class<? extends View> type) {
        // Depth-first, parent before children; isShown is false under a hidden ancestor, so its
        // subtree yields nothing.
        if (type.isInstance(root) && root.isShown()) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shownView(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Reads a static field of any visibility; Field.set takes null as the receiver for a
        // static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
