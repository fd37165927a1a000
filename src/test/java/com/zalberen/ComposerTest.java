package com.zalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.io.model.Post;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.activities.YapCreationActivity;
import com.zalberen.ui.fragments.BrandTagFragment;
import com.zalberen.ui.fragments.YapPostSubmitFragment;
import com.zalberen.ui.fragments.YapTextCreationFragment;
import com.zalberen.ui.view.TypeAheadEditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The yap composer, opened from the home shell's yap button of a signed-in user.
 */
public class ComposerTest extends AppHost {

    private HomeActivity mHome;
    private Intent mComposerRequest;

    @Test
    public void textYapWithHashtagAndBrandShowsInTheHomeFeed() throws Exception {
        YapCreationActivity composer = openComposer();
        TypeAheadEditText text = (TypeAheadEditText) composer.findViewById(R.id.autocomplete_textview);
        type(text, "Sunny day #beach with @Pizz");
        assertTrue(waitFor(text::isPopupShowing));
        text.onItemClick(null, null, 0, 0);
        next(composer);
        assertTrue(waitFor(() -> current(composer) instanceof YapPostSubmitFragment));
        assertEquals(1, composer.getState().mentionedBrands.size());
        current(composer).getView().findViewById(R.id.yap_button).performClick();
        assertTrue(waitFor(composer::isFinishing));

        Post post = backHome(composer, "#beach");
        assertTrue(post.postText.contains("Pizza Planet"));
        assertEquals("Pizza Planet", post.brandList.get(0).name);
    }

    @Test
    public void emptyTextIsRefusedAndTextWithoutBrandGoesToBrandTags() throws Exception {
        YapCreationActivity composer = openComposer();
        next(composer);
        assertEquals("Please enter your text for the yap!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(current(composer) instanceof YapTextCreationFragment);

        type((TypeAheadEditText) composer.findViewById(R.id.autocomplete_textview), "Just words");
        next(composer);
        assertTrue(waitFor(() -> current(composer) instanceof BrandTagFragment));
    }

    private YapCreationActivity openComposer() throws Exception {
        storeToken("ann", "secret1");
        Activity launcher = launch();
        assertTrue(waitFor(launcher::isFinishing));
        mHome = (HomeActivity) follow(launcher);
        mHome.findViewById(R.id.yap_button).performClick();
        mComposerRequest = shadowOf(mHome).peekNextStartedActivity();
        YapCreationActivity composer = (YapCreationActivity) follow(mHome);
        assertTrue(waitFor(() -> current(composer) instanceof YapTextCreationFragment));
        return composer;
    }

    /** Hands the composer's result to home and waits for the home feed to show the yap whose text has the given part. */
    private Post backHome(YapCreationActivity composer, String part) throws Exception {
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        shadowOf(mHome).receiveResult(mComposerRequest, Activity.RESULT_OK, shadowOf(composer).getResultIntent());
        Post[] found = new Post[1];
        assertTrue(waitFor(() -> (found[0] = feedPost(part)) != null));
        return found[0];
    }

    private Post feedPost(String part) {
        ListView list = ((PullToRefreshListView) mHome.getSupportFragmentManager().findFragmentById(R.id.home_content).getView())
                .getRefreshableView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Post && ((Post) item).postText != null && ((Post) item).postText.contains(part)) {
                return (Post) item;
            }
        }
        return null;
    }

    private static android.support.v4.app.Fragment current(YapCreationActivity composer) {
        return composer.getSupportFragmentManager().findFragmentById(R.id.creation_container);
    }

    private static void next(YapCreationActivity composer) {
        composer.getActionBarView().findViewById(R.id.button_next).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Types the text a character at a time at the cursor, as a keyboard does. */
    private static void type(TypeAheadEditText field, String text) {
        for (char c : text.toCharArray()) {
            Editable editable = field.getText();
            editable.insert(field.getSelectionStart(), String.valueOf(c));
        }
    }
}
