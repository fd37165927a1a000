/*
 * Drives the home activity under Robolectric as a signed-in user would: it finds views by their
 * visible text or id, clicks them, and waits on the stub server's replies before checking the
 * screen. Each test starts from a reset server and a stored token, then launches the app and
 * follows the launcher to the home activity, which every helper reads through mHome. The helpers
 * share one pattern. They act, then drain the main looper with idle() so that posted UI work runs
 * before the next lookup. Anything that depends on a later network reply is checked through
 * waitFor or shown().
 */
package com.zalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.io.model.Brand;
import com.zalberen.io.model.Mission;
import com.zalberen.io.model.User;
import com.zalberen.stubs.StubServer;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.adapter.RefreshAdapter;
import com.zalberen.ui.fragments.BrandProfileFragment;
import com.zalberen.ui.fragments.CategoryProfileFragment;
import com.zalberen.ui.fragments.FollowerFragment;
import com.zalberen.ui.fragments.MissionListFragment;
import com.zalberen.ui.fragments.MissionYapFeedFragment;
import com.zalberen.ui.fragments.UserProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * From the home shell of a signed-in user (ann): explore, search, brand profiles, following users
 * and brands, favourite brands and missions, on the stubs/ web service's seed data. A tall screen
 * shows each short list whole.
 */
@Config(qualifiers = "h1500dp")
public class ExploreTest extends AppHost {

    /**
     * Home activity reached in openHome; every helper searches its window or its fragment manager,
     * so it must be set before any test step runs.
     */
    private HomeActivity mHome;

    /**
     * Token of the signed-in user, used by the missions test to post to the stub server directly,
     * outside the UI.
     */
    private String mToken;

    @Before
    public void openHome() throws Exception {
        // The server is reset before the token is stored, so each test starts from the same seed
        // data whatever earlier tests posted or followed.
        StubServer.reset();
        mToken = storeToken("ann", "secret1");
        Activity launcher = launch();
        assertTrue(waitFor(launcher::isFinishing));
        // The result of follow is cast to HomeActivity, so the launcher must have moved on to the
        // home screen for this cast to hold.
        mHome = (HomeActivity) follow(launcher);
    }

    @Test
    public void exploreOpensACategoryItsBrandsAndABrandsMissions() throws Exception {
        click(R.id.explore_tab);
        tap("Food");
        assertTrue(current() instanceof CategoryProfileFragment);
        tap(mHome.getString(R.string.brands_tab));
        shown("Pizza Planet");
        // A brand name that must not appear under this category, so the brands tab is shown
        // filtered rather than listing every brand.
        assertNull(find("Kickit"));
        tap("Bean Bros");
        assertTrue(current() instanceof BrandProfileFragment);
        shown("Morning cup");
    }

    @Test
    public void searchShowsEachSectionAndItsListAndNoMatchShowsNothing() throws Exception {
        // Leaving explore and coming back rebuilds its screen; the count check below guards
        // against a second search box being added on each return.
        click(R.id.explore_tab);
        click(R.id.home_tab);
        click(R.id.explore_tab);
        // Back on explore, its search container (id 710) holds one search box again.
        assertEquals(1, ((ViewGroup) mHome.findViewById(710)).getChildCount());
        // Section headers carry each section's match count exactly as the app formats it, spacing
        // included, so the strings below must match character for character.
        search("an");
        shown("Users ( 2 )");
        shown("Yaps & Stories (1 )");
        shown("Brands & Categories ( 2 )");
        shown("Bean Bros");
        shown("Pizza Planet");
        shown("Ran 10k");

        // Tapping the Users header narrows the results to users: brand rows leave the list and
        // user rows appear, so both are waited for together.
        tap("Users ( 2 )");
        assertTrue(waitFor(() -> find("Bean Bros") == null && find("dan") != null));
        shown("ann");

        // A query with no match must clear every result row and must not raise a dialog or a
        // toast; results is captured once, so the check relies on the same fragment staying
        // current.
        search("zzz");
        ListView results = current().getView().findViewById(R.id.search_listview);
        // The ListView's own count includes its footer rows, so a count equal to the footer count
        // means no result row is left.
        assertTrue(waitFor(() -> results.getAdapter().getCount() == results.getFooterViewsCount() && find("dan") == null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void followingABrandAndAUserChangesTheirFollowerCountsAndLists() throws Exception {
        click(R.id.explore_tab);
        tap("Food");
        tap(mHome.getString(R.string.brands_tab));
        tap("Pizza Planet");
        // The profile loads later; the followers text is the count followed by a line break, so
        // "1\n" means exactly one follower before the tap, and "10\n" would not match.
        assertTrue(waitFor(() -> followers().startsWith("1\n")));
        TextView button = (TextView) mHome.findViewById(R.id.followButton);
        button.performClick();
        String unfollow = mHome.getString(R.string.unfollow);
        // The button text turns to the unfollow label once the follow has gone through;
        // contentEquals compares it against the CharSequence without converting it to a String.
        assertTrue(waitFor(() -> unfollow.contentEquals(button.getText())));
        click(R.id.followers_textview);
        assertTrue(current() instanceof FollowerFragment);
        shown("bob");
        shown("ann");
        // The follower list's root view is a pull-to-refresh wrapper whose inner ListView wraps
        // the adapter in a HeaderViewListAdapter; unwrapping reaches the RefreshAdapter, whose
        // count leaves out header and footer rows.
        RefreshAdapter<?> followerList = (RefreshAdapter<?>) ((HeaderViewListAdapter) ((PullToRefreshListView) current().getView())
                .getRefreshableView().getAdapter()).getWrappedAdapter();
        // Rows can show before loading ends, so the count is read only once loading stops: two
        // followers, the one already there plus the signed-in user.
        assertTrue(waitFor(() -> !followerList.isLoading()));
        assertEquals(2, followerList.getCount());
        back();
        // There is no wait here: on return, the profile must already show the raised count.
        assertTrue(followers().startsWith("2\n"));

        // Two back steps leave the brand profile and the Food category for the explore list, where
        // Tech is shown.
        back();
        back();
        tap("Tech");
        tap(mHome.getString(R.string.people_tab));
        View row = shown("dan");
        // The follow image belongs to the row, not to the name text, so the loop climbs from the
        // name's view until an ancestor contains it.
        while (row.findViewById(R.id.follow_image) == null) {
            row = (View) row.getParent();
        }
        View follow = row.findViewById(R.id.follow_image);
        follow.performClick();
        // Waiting for the view to be enabled and for its tagged User to be marked following
        // together ensures the reply has been applied, not just the tap.
        assertTrue(waitFor(() -> follow.isEnabled() && ((User) follow.getTag()).following));
        tap("dan");
        assertTrue(current() instanceof UserProfileFragment);
        assertTrue(waitFor(() -> followers().startsWith("1\n")));
        click(R.id.followers_textview);
        assertTrue(current() instanceof FollowerFragment);
        shown("ann");
    }

    @Test
    public void ownProfileFavouritesABrandPickedBySearch() throws Exception {
        // The user name in the home shell opens the signed-in user's own profile.
        click(R.id.user_name_textview);
        assertTrue(current() instanceof UserProfileFragment);
        // The favourite-brand bar appears only once the profile has loaded, and its slots get
        // click listeners later still, hence the two waits.
        assertTrue(waitFor(() -> current().getView().findViewById(R.id.favoriteBrandView) != null));
        ViewGroup slots = current().getView().findViewById(R.id.topBrandBar);
        View firstSlot = ((ViewGroup) slots.getChildAt(0)).getChildAt(0);
        assertTrue(waitFor(firstSlot::hasOnClickListeners));
        firstSlot.performClick();
        // Idling lets the dialog fragment commit, so the tag lookup below finds it.
        idle();

        DialogFragment picker = (DialogFragment) mHome.getSupportFragmentManager().findFragmentByTag("BrandsPopup");
        ((EditText) picker.getView().findViewById(R.id.searchBox)).setText("pizza");
        ListView brands = picker.getView().findViewById(R.id.topBrandListView);
        // One row both in the adapter and on screen means the filter on "pizza" left a single
        // brand, and that row is laid out so it can be clicked.
        assertTrue(waitFor(() -> brands.getAdapter().getCount() == 1 && brands.getChildCount() == 1));
        brands.performItemClick(brands.getChildAt(0), 0, 0);
        // The pick is judged from the application's logged-in user: its first favourite slot must
        // hold the picked brand, and the null checks keep polling while the array or the slot is
        // still empty.
        assertTrue(waitFor(() -> {
            Brand[] favourites = ZalberenApplication.getInstance().getLoggedUser().favoriteBrands;
            return favourites != null && favourites[0] != null && "Pizza Planet".equals(favourites[0].brandName);
        }));
    }

    @Test
    public void missionOpensWithItsYaps() throws Exception {
        // Run and tell is in the list the missions tab opens first; Morning cup is listed under
        // the featured tab.
        click(R.id.missions_tab);
        shown("Run and tell");
        tap(mHome.getString(R.string.featured_tab));
        tap("Morning cup");
        click(R.id.mission_feed_button);
        assertTrue(current() instanceof MissionYapFeedFragment);
        shown("Best flat white");
    }

    @Test
    public void missionsTabTappedAgainShowsTheServersNewState() throws Exception {
        click(R.id.missions_tab);
        shown("Run and tell");
        // A yap posted directly against mission 2 as the signed-in user should make the server
        // count Run and tell as completed, while the list on screen still shows the old state.
        JsonObject yap = new JsonObject();
        yap.addProperty("postText", "Ran 5k by the river");
        yap.addProperty("missionId", 2);
        callServer(mToken, "PostService.asmx/Create", yap);
        // A reload whose reply comes while a mission is open on top of the list.
        click(R.id.missions_tab);
        tap("Run and tell");
        // The condition is never true, so this only lets up to 500 ms pass for the reload's reply
        // to land while the mission screen covers the list.
        waitFor(() -> false, 500);
        back();
        click(R.id.missions_tab);
        ListView list = (ListView) mHome.findViewById(MissionListFragment.LIST_MISSION_ID);
        // The first item after the header rows is read from the adapter and must now be marked
        // completed.
        assertTrue("Run and tell is done", waitFor(() -> ((Mission) list.getAdapter().getItem(list.getHeaderViewsCount())).isCompleted));
    }

    private void search(String query) throws InterruptedException {
        // Idles first so a pending fragment switch has put the search box in place, then fires the
        // IME search action as the keyboard's search key would, then idles again to run what that
        // posts.
        idle();
        EditText box = (EditText) mHome.findViewById(R.id.search_edittext);
        box.setText(query);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private String followers() {
        TextView counter = (TextView) mHome.findViewById(R.id.followers_textview);
        // Gives an empty string when no followers counter is on screen, so the startsWith checks
        // fail and waitFor keeps polling instead of throwing.
        return counter == null ? "" : counter.getText().toString();
    }

    private void click(int id) {
        // Drains the main looper after the click so fragment transactions and posted work finish
        // before the next lookup.
        mHome.findViewById(id).performClick();
        idle();
    }

    private void back() {
        mHome.onBackPressed();
        idle();
    }

    private Fragment current() {
        // The fragment in the home content container is the screen on top; tests check its type
        // after each navigation step.
        return mHome.getSupportFragmentManager().findFragmentById(R.id.home_content);
    }

    /**
     * Taps what shows the text as a user would: a view that takes taps itself, or else the row of
     * the list that holds it.
     */
    private void tap(String text) throws InterruptedException {
        View view = shown(text);
        // Climbs from the text until a view has its own click listener or sits directly in an
        // AdapterView; a brand name inside a list row, for example, stops at the row, whose parent
        // is the list.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            // List rows take taps through their AdapterView, so the item click goes to the list
            // with the row's position and id.
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
        idle();
    }

    private TextView shown(String text) throws InterruptedException {
        // Fails with the text in the message if it never shows; the second lookup is needed
        // because waitFor only reports whether the text was found.
        assertTrue("shows " + text, waitFor(() -> find(text) != null));
        return find(text);
    }

    /** A view showing the text, other than a text field. */
    private TextView find(String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case;
        // skipping EditText keeps the search box from matching the query typed into it.
        mHome.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (!(view instanceof EditText)) {
                return (TextView) view;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs the tasks queued on the main looper now, so work posted by a click completes before
        // the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
