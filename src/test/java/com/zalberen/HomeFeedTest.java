/*
 * Tests the home feed by first creating posts on the stub server with the signed-in user's token,
 * then launching the app and acting on the feed's rows and the dialogs and popups they open. Each
 * test resets the server in signIn and seeds what it needs with createPost. Only then does it call
 * openHome, which returns once the feed adapter holds items. Results are checked two ways: through
 * the HomeFeedAdapter, reached by unwrapping the pull-to-refresh list, and through the server's
 * reply to PostService calls. Rows are found by class among the list's laid-out children only, so
 * a row must be scrolled into view before it can be found.
 */
package com.zalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.io.model.Ad;
import com.zalberen.io.model.Emoji;
import com.zalberen.io.model.ExploreFilter;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.Post;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.stubs.StubServer;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.adapter.HomeFeedAdapter;
import com.zalberen.ui.fragments.HomeFragment;
import com.zalberen.ui.view.AdSliver;
import com.zalberen.ui.view.HeaderFilterView;
import com.zalberen.ui.view.YapCard;
import com.zalberen.util.parser.TagParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/**
 * The home feed and its yap cards, from the app's start with ann's stored sign-in: paging,
 * refresh, viewing and commenting, mood, share, report and delete.
 */
public class HomeFeedTest extends AppHost {

    /**
     * Token of the signed-in user, used by call to seed and read posts on the stub server.
     */
    private String mToken;

    @Before
    public void signIn() throws Exception {
        StubServer.reset();
        mToken = storeToken("ann", "secret1");
    }

    @Test
    public void feedPagesToTheEndRefreshesAndFilters() throws Exception {
        // The fifteen posts are created before the app starts, so the first load must already have
        // the newest one, number 15, at the top.
        for (int i = 1; i <= 15; i++) {
            createPost("Yap number " + i);
        }
        HomeActivity home = openHome();
        HomeFeedAdapter feed = feed(home);
        assertEquals("Yap number 15", ((Post) feed.getItem(0)).postText);

        ListView list = list(home);
        assertTrue(waitFor(() -> {
            // Each poll scrolls to the last loaded row so the adapter can load its next page;
            // polling ends once nothing is loading and the adapter reports no more items, with up
            // to 30 seconds allowed.
            list.setSelection(list.getHeaderViewsCount() + feed.getCount() - 1);
            return !feed.isLoading() && !feed.canLoadMoreItems();
        }, 30000));
        Set<String> texts = new HashSet<>();
        Set<String> seen = new HashSet<>();
        for (FeedItem item : feed.getItems()) {
            // Every feed type and id pair must be unique; a page added twice would repeat a pair
            // and make seen.add return false.
            assertTrue(seen.add(item.getFeedType() + ":" + item.getFeedId()));
            if (item instanceof Post) {
                texts.add(((Post) item).postText);
            }
        }
        // Both the oldest created post and a seed post are present, so paging went past the posts
        // made for this test.
        assertTrue(texts.contains("Yap number 1"));
        assertTrue(texts.contains("Best flat white in town #coffee"));
        // The first ad is scrolled into view because shown() looks only at the list's laid-out
        // children.
        Ad ad = (Ad) feed.getItems().stream().filter(item -> item instanceof Ad).findFirst().get();
        list.setSelection(list.getHeaderViewsCount() + feed.getItems().indexOf(ad));
        assertTrue(waitFor(() -> shown(list, AdSliver.class) != null));
        shown(list, AdSliver.class).performClick();
        // Tapping the ad row must start an activity whose data string is the ad's link.
        assertEquals(ad.link, shadowOf(home).getNextStartedActivity().getDataString());

        createPost("Fresh yap");
        // A post made after loading appears only after the menu refresh, and it must then be
        // first.
        shadowOf(home).clickMenuItem(R.id.menu_home_refresh);
        assertTrue(waitFor(() -> !feed.isLoading() && "Fresh yap".equals(((Post) feed.getItem(0)).postText)));

        list.setSelection(0);
        assertTrue(waitFor(() -> shown(list, HeaderFilterView.class) != null));
        ((ViewGroup) shown(list, HeaderFilterView.class).getChildAt(0)).getChildAt(ExploreFilter.Stories.ordinal()).performClick();
        assertTrue(waitFor(() -> feed.getCount() > 0 && feed.getItems().stream().allMatch(i -> i instanceof StorySliverData)));
    }

    @Test
    public void openedYapTakesACommentButNotAnEmptyOne() throws Exception {
        long postId = createPost("Comment on me");
        HomeActivity home = openHome();
        // The first card is the newest post, the one just created, and opening it shows the yap
        // with its comment box.
        firstCard(home).performClick();
        assertTrue(waitFor(() -> home.findViewById(R.id.comment_edittext) != null));
        View send = home.findViewById(R.id.post_button);

        // Sending with the box empty must raise an alert with the please-add-comment text.
        send.performClick();
        assertEquals(home.getString(R.string.please_add_comment),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) home.findViewById(R.id.comment_edittext)).setText("Nice one");
        send.performClick();
        // The comment must show inside the yap container, and on the server the post's
        // postCommments array must hold exactly that one entry.
        assertTrue(waitFor(() -> shows(home.findViewById(R.id.yap_container), "Nice one")));
        assertEquals(1, getPost(postId).getAsJsonArray("postCommments").size());

        // The home tab, tapped again, leaves the opened yap for the feed.
        home.findViewById(R.id.home_tab).performClick();
        // Runs the fragment change the tab click posted before the container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof HomeFragment);
    }

    @Test
    public void moodOnACardCountsOnThePost() throws Exception {
        long postId = createPost("Mood me");
        HomeActivity home = openHome();
        // The emoji badge opens a popup of moods whose views use the Emoji ordinal as their id, so
        // Happy's view is found by that number.
        ImageView emoji = firstCard(home).findViewById(R.id.emojiBadgedIcon);
        emoji.performClick();
        PopupWindow moods = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        moods.getContentView().findViewById(Emoji.Happy.ordinal()).performClick();

        // The mood is checked in three places: the adapter's item, the server's count, and the
        // badge, whose drawable must come from the resource TagParser gives for the Happy ordinal.
        assertTrue(waitFor(() -> ((Post) feed(home).getItem(0)).moodCount == 1));
        assertEquals(1, getPost(postId).get("moodCount").getAsInt());
        assertEquals(TagParser.getDrawableId(Emoji.Happy.ordinal()), shadowOf(emoji.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cardSharesOnTwitterByMailAndAsLink() throws Exception {
        createPost("Share me");
        HomeActivity home = openHome();
        View card = firstCard(home);
        // The shareable link is taken from the post model so that each share channel can be
        // compared against it.
        String link = ((Post) feed(home).getItem(0)).getSharableLink();

        more(card, R.id.shareTwBtn);
        // After the account merge (and its progress dialog) comes the editable message to post.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Share to Twitter".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))));
        // Confirming the message posts it, and a toast then reports the share.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> ShadowToast.showedToast("Shared on Twitter")));

        more(card, R.id.shareMailBtn);
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        // The started intent wraps the mail intent under EXTRA_INTENT, as a chooser does, and the
        // mail text must include the link.
        Intent mail = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(link));

        more(card, R.id.copyLinkBtn);
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy link must put exactly the link as the first clipboard item.
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deletedOwnYapClosesAndLeavesTheFeed() throws Exception {
        long postId = createPost("Delete me");
        HomeActivity home = openHome();
        firstCard(home).performClick();
        assertTrue(waitFor(() -> home.findViewById(R.id.yap_container) != null));

        more(home.findViewById(R.id.yap_container), R.id.deleteBtn);
        // Confirming the delete alert must close the opened yap, return to the feed fragment and
        // remove the post from the adapter.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.home_content) instanceof HomeFragment));
        for (FeedItem item : feed(home).getItems()) {
            assertFalse(item.getFeedId() == postId);
        }
        // The server no longer serves the post: its Get reply carries a nonzero code.
        assertFalse(call("PostService.asmx/Get", postBody(postId)).get("Code").getAsInt() == 0);
    }

    @Test
    public void reportOfACardsAuthorIsConfirmedByTheServer() throws Exception {
        HomeActivity home = openHome();
        // No post is created here, so the first card is a seed post; confirming the report must
        // end in the success toast.
        more(firstCard(home), R.id.reportAbuseBtn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> home.getString(R.string.success).equals(ShadowToast.getTextOfLatestToast())));
    }

    /** Opens the card's "more" dialog and taps one of its buttons. */
    private static void more(View card, int button) {
        card.findViewById(R.id.moreView).performClick();
        // The dialog is taken as the latest one shown, so the button must belong to the dialog
        // this click just opened.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private static View firstCard(HomeActivity home) {
        // Returns null if no yap card is laid out; callers act on it at once.
        return shown(list(home), YapCard.class);
    }

    /** The first row of the list that is a kind, or null. */
    private static <T extends ViewGroup> T shown(ListView list, Class<T> kind) {
        // Only children currently laid out are searched, so rows scrolled out of view are never
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (kind.isInstance(list.getChildAt(i))) {
                return kind.cast(list.getChildAt(i));
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        // Depth-first search; a matching but hidden view yields false, and the search goes on with
        // its siblings.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private HomeActivity openHome() throws Exception {
        Activity launcher = launch();
        assertTrue(waitFor(launcher::isFinishing));
        HomeActivity home = (HomeActivity) follow(launcher);
        // Waits until the feed has items, so callers can read item 0 at once.
        assertTrue(waitFor(() -> feed(home).getCount() > 0));
        return home;
    }

    private static ListView list(HomeActivity home) {
        // The pull-to-refresh wrapper is found by a fixed id; its refreshable view is the ListView
        // itself.
        return ((PullToRefreshListView) home.findViewById(911)).getRefreshableView();
    }

    private static HomeFeedAdapter feed(HomeActivity home) {
        // Unwraps the header and footer wrapper the ListView adds, so counts and positions are the
        // feed's own.
        return (HomeFeedAdapter) ((HeaderViewListAdapter) list(home).getAdapter()).getWrappedAdapter();
    }

    private JsonObject getPost(long postId) throws Exception {
        return call("PostService.asmx/Get", postBody(postId)).getAsJsonObject("Data");
    }

    private static JsonObject postBody(long postId) {
        JsonObject body = new JsonObject();
        body.addProperty("postId", postId);
        return body;
    }

    private long createPost(String text) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("postText", text);
        // The new post's id comes from CreatedPostId in the reply's Data; tests use it to read the
        // post back or check that it is gone.
        return call("PostService.asmx/Create", body).getAsJsonObject("Data").get("CreatedPostId").getAsLong();
    }

    /** Calls the stubs/ web service as ann; answers the reply's envelope. */
    private JsonObject call(String method, JsonObject body) throws Exception {
        return callServer(mToken, method, body);
    }
}
