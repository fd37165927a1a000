/*
 * Robolectric tests of the yap composer and stories, run against StubServer as the user ann. They
 * cover text with mentions and brands, re-yaps, gallery video and photo uploads, stories, text
 * styling and the check for empty text. openHome signs in from a stored token and keeps the home
 * shell in mHome. openComposer then starts the composer from home and saves the starting intent in
 * mComposerRequest. Each step moves through the composer's fragments with the action bar's Next
 * button, read back through current. yapAndBackHome posts the yap and hands the composer's result
 * to home under the saved request. It then polls the home feed's adapter for the new post, which
 * cardOf or feedPosition later find on screen.
 */
package com.zalberen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.io.VideoUploadService;
import com.zalberen.io.model.AccountType;
import com.zalberen.io.model.Emoji;
import com.zalberen.io.model.FeedItem;
import com.zalberen.io.model.Post;
import com.zalberen.io.model.ReYapPost;
import com.zalberen.io.model.StorySliverData;
import com.zalberen.io.ws.services.PostService;
import com.zalberen.stubs.StubServer;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.activities.StoryPickActivity;
import com.zalberen.ui.activities.TrimVideoActivity;
import com.zalberen.ui.activities.VideoPlayerActivity;
import com.zalberen.ui.activities.YapCreationActivity;
import com.zalberen.ui.fragments.BrandTagFragment;
import com.zalberen.ui.fragments.CameraFragment;
import com.zalberen.ui.fragments.ImageFilterFragment;
import com.zalberen.ui.fragments.TextStyleFragment;
import com.zalberen.ui.fragments.VideoFragment;
import com.zalberen.ui.fragments.YapPostSubmitFragment;
import com.zalberen.ui.fragments.YapStoriesFragment;
import com.zalberen.ui.fragments.YapStoryDialogFragment;
import com.zalberen.ui.fragments.YapTextCreationFragment;
import com.zalberen.ui.view.TypeAheadEditText;
import com.zalberen.ui.view.YapCard;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * The yap composer, opened from the home shell's yap button of a signed-in user.
 */
public class ComposerTest extends AppHost {

    /**
     * Set by openHome; homeList and every feed helper read it, so a test must open home before
     * using them.
     */
    private HomeActivity mHome;
    /**
     * The intent home used to start the composer, kept so yapAndBackHome can deliver the result
     * under the same request; openComposer and the re-yap test each set it.
     */
    private Intent mComposerRequest;

    @Test
    public void textYapWithHashtagAndBrandShowsInTheHomeFeed() throws Exception {
        YapCreationActivity composer = openComposer();
        TypeAheadEditText text = (TypeAheadEditText) composer.findViewById(R.id.autocomplete_textview);
        // Typing @Pizz one character at a time triggers the brand typeahead; onItemClick at
        // position 0 picks the first suggestion, which shows up as Pizza Planet in the post.
        type(text, "Sunny day #beach with @Pizz");
        assertTrue(waitFor(text::isPopupShowing));
        text.onItemClick(null, null, 0, 0);
        // With a brand already mentioned, Next goes straight to the submit screen; text without
        // one goes to brand tagging instead.
        next(composer);
        assertTrue(waitFor(() -> current(composer) instanceof YapPostSubmitFragment));
        assertEquals(1, composer.getState().mentionedBrands.size());
        TextView storyRow = current(composer).getView().findViewById(R.id.choose_story_option);
        storyRow.performClick();
        // Peeking keeps the intent queued so follow can still open the picker, while storyRequest
        // is kept to deliver the picker's result.
        Intent storyRequest = shadowOf(composer).peekNextStartedActivity();
        StoryPickActivity pick = (StoryPickActivity) follow(composer);
        newStory(pick, "Sunny days");
        // The picker's result, delivered under its own request, sets the story row's text to the
        // new story's title.
        shadowOf(composer).receiveResult(storyRequest, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        assertEquals("Sunny days", storyRow.getText().toString().trim());
        current(composer).getView().findViewById(R.id.twitter_option).performClick();
        // The tap adds Twitter's AccountType ordinal to socialIds only after it has been
        // processed, hence the wait.
        assertTrue(waitFor(() -> composer.getState().socialIds.contains(AccountType.Twitter.ordinal())));

        Post post = yapAndBackHome(composer, "#beach");
        assertTrue(post.postText.contains("Pizza Planet"));
        assertEquals("Pizza Planet", post.brandList.get(0).name);
        // The next yap starts with the networks chosen for this one.
        mHome.findViewById(R.id.yap_button).performClick();
        assertEquals(Arrays.asList(AccountType.Twitter.ordinal()), ((YapCreationActivity) follow(mHome)).getState().socialIds);
    }

    @Test
    public void moodPickedForAMentionTypedOverLeavesTheTypeAheadOn() throws Exception {
        YapCreationActivity composer = openComposer();
        TypeAheadEditText text = (TypeAheadEditText) composer.findViewById(R.id.autocomplete_textview);
        // The trailing space completes the @Bob mention, which brings up its mood popup.
        type(text, "@Bob ");
        // The mention is typed over while its moods show, and a mood is picked after.
        text.setSelection(0, text.length());
        text.getText().replace(0, text.length(), "x");
        text.setSelection(1);
        // The popup's mood buttons use each Emoji's ordinal as their view id; Happy is picked
        // after the mention was already replaced by x.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(Emoji.Happy.ordinal()).performClick();
        type(text, " @Pizz");
        assertTrue(waitFor(text::isPopupShowing));
        text.onItemClick(null, null, 0, 0);
        // Only x and the brand mention remain, so picking the mood put nothing back for the
        // deleted @Bob, and the typeahead still works after it.
        assertEquals("x @Pizza Planet ", text.getText().toString());
    }

    @Test
    public void reYapOfAnotherUsersYapShowsInTheHomeFeed() throws Exception {
        // Resets the stub data so the home feed holds its seeded yaps, among them one that ann may
        // re-yap.
        StubServer.reset();
        openHome();
        YapCard[] card = new YapCard[1];
        // The one-element array lets the lambda hand out the card it found, for use after the
        // wait.
        assertTrue(waitFor(() -> (card[0] = reYappableCard()) != null));
        Post shown = (Post) card[0].getBindedFeedItem();
        // A re-yap of a re-yap is one of the original.
        long parentId = shown instanceof ReYapPost ? ((ReYapPost) shown).parentId : shown.postId;
        // The card's more menu opens a dialog whose re-yap button starts the composer from home,
        // so its request is saved as openComposer does.
        card[0].findViewById(R.id.moreView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reYapBtn).performClick();
        mComposerRequest = shadowOf(mHome).peekNextStartedActivity();
        YapCreationActivity composer = (YapCreationActivity) follow(mHome);
        assertTrue(waitFor(() -> current(composer) instanceof YapTextCreationFragment));
        type((TypeAheadEditText) composer.findViewById(R.id.autocomplete_textview), "Worth a look");
        next(composer);
        assertTrue(waitFor(() -> current(composer) instanceof YapPostSubmitFragment));

        Post post = yapAndBackHome(composer, "Worth a look");
        assertTrue(post instanceof ReYapPost);
        // The posted re-yap points at parentId, the original's id, even when the card shown was
        // itself a re-yap.
        assertEquals(parentId, ((ReYapPost) post).parentId);
    }

    /** The card on screen that shows the given yap, or null. */
    private YapCard cardOf(Post post) {
        return card(post::equals);
    }

    /** The first card on screen whose yap ann may re-yap, or null. */
    private YapCard reYappableCard() {
        return card(Post::isReYappable);
    }

    /** The first card on screen whose yap passes the test, or null. */
    private YapCard card(Predicate<Post> test) {
        // Only rows laid out on screen are checked, so a yap scrolled out of view gives null;
        // callers poll with waitFor.
        ListView list = homeList();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows that are not YapCards, or whose bound feed item is not a Post, are skipped
            // before the test is applied.
            if (list.getChildAt(i) instanceof YapCard
                    && ((YapCard) list.getChildAt(i)).getBindedFeedItem() instanceof Post
                    && test.test((Post) ((YapCard) list.getChildAt(i)).getBindedFeedItem())) {
                return (YapCard) list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void galleryVideoIsTrimmedAndUploadedThroughTheVideoService() throws Exception {
        YapCreationActivity composer = openComposer();
        // The camera option shows the camera fragment; its swap option switches to video, but only
        // once it is visible.
        current(composer).getView().findViewById(R.id.camera_option).performClick();
        assertTrue(waitFor(() -> current(composer) instanceof CameraFragment
                && current(composer).getView().findViewById(R.id.swap_option).isShown()));
        current(composer).getView().findViewById(R.id.swap_option).performClick();
        assertTrue(waitFor(() -> current(composer) instanceof VideoFragment));

        // These bytes are the clip's only track samples; later the uploaded video is downloaded
        // and must equal them exactly.
        byte[] samples = "frames of a short clip".getBytes(StandardCharsets.UTF_8);
        Uri picked = Uri.fromFile(File.createTempFile("clip", ".mp4"));
        // Robolectric's media shadows answer for this URI with a 640 by 480 size and one AVC
        // track, so the app can read the empty temp file as a video; the extractor's data source
        // is keyed with null headers.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(composer, picked), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(composer, picked), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(composer, picked, null), format, samples);
        current(composer).getView().findViewById(R.id.pick_option).performClick();
        // getNextStartedActivity takes the gallery request that the pick option started; the
        // result's data is the temp file's URI.
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));

        // The trim screen starts only after the pick has been processed; Done on it returns its
        // result under the kept trimRequest.
        assertTrue(waitFor(() -> shadowOf(composer).peekNextStartedActivity() != null));
        Intent trimRequest = shadowOf(composer).peekNextStartedActivity();
        TrimVideoActivity trim = (TrimVideoActivity) follow(composer);
        trim.findViewById(R.id.trim_done).performClick();
        shadowOf(composer).receiveResult(trimRequest, Activity.RESULT_OK, shadowOf(trim).getResultIntent());
        // The upload address first answers with a web page instead of JSON; the video then offers
        // its retry.
        String uploadUrl = VideoUploadService.VIDEO_URL;
        // VIDEO_URL is a static field, so the swap affects every upload until the finally block
        // puts the saved address back.
        VideoUploadService.VIDEO_URL = StubServer.BASE + "/web/maintenance";
        // The composer only queued a service start; the service is built by hand from that intent
        // and given start id 1.
        VideoUploadService service = Robolectric.buildService(VideoUploadService.class, shadowOf(composer.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        try {
            // The video is attachedImages' index 0, and the failed upload marks it with an upload
            // error.
            assertTrue(waitFor(() -> composer.getState().attachedImages.get(0).hasUploadError()));
        } finally {
            VideoUploadService.VIDEO_URL = uploadUrl;
        }
        // A video takes the centre slot of the strip.
        ((ViewGroup) composer.findViewById(R.id.image_container)).getChildAt(1).findViewById(R.id.retry_image).performClick();
        // The retry queues another start, which is fed to the same service instance with start id
        // 2, now against the restored address.
        service.onStartCommand(shadowOf(composer.getApplication()).getNextStartedService(), 0, 2);

        // A positive videoId means the upload succeeded, and through it all the composer stays on
        // its text screen.
        assertTrue(waitFor(() -> composer.getState().attachedImages.get(0).videoId > 0));
        assertTrue(current(composer) instanceof YapTextCreationFragment);
        // The video is fetched from the address the server returned; readAllBytes needs Java 9 or
        // later.
        URL video = new URL(composer.getState().attachedImages.get(0).videoUrl);
        try (InputStream in = video.openStream()) {
            assertArrayEquals(samples, in.readAllBytes());
        }

        TypeAheadEditText text = (TypeAheadEditText) composer.findViewById(R.id.autocomplete_textview);
        type(text, "My clip at @Pizz");
        assertTrue(waitFor(text::isPopupShowing));
        text.onItemClick(null, null, 0, 0);
        next(composer);
        assertTrue(waitFor(() -> current(composer) instanceof YapPostSubmitFragment));
        Post post = yapAndBackHome(composer, "My clip");
        // The feed may hold the post before its card is laid out, so the card is polled for.
        assertTrue(waitFor(() -> cardOf(post) != null));
        cardOf(post).findViewById(R.id.contentImageViewBig).performClick();
        Intent play = shadowOf(mHome).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player is started with the post file's description as its data, and
        // VideoPlayerActivity as its class.
        assertEquals(post.postFiles.get(0).description, play.getDataString());
    }

    @Test
    public void galleryPhotoIsFilteredUploadedAndShownInTheYap() throws Exception {
        YapCreationActivity composer = openComposer();
        current(composer).getView().findViewById(R.id.camera_option).performClick();
        assertTrue(waitFor(() -> current(composer) instanceof CameraFragment));
        // A real 40 by 40 JPEG is written so that decoding and filtering have a readable image.
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The filters draw with OpenGL ES 2, which the device has.
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) composer.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        current(composer).getView().findViewById(R.id.pick_option).performClick();
        // The result is delivered twice, each time to whichever activity the composer started
        // next, both with the same photo.
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(composer).receiveResult(shadowOf(composer).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(waitFor(() -> current(composer) instanceof ImageFilterFragment));
        // After Next leaves the filter screen, the image gets a server id and address; the address
        // is kept to compare with the posted file.
        next(composer);

        assertTrue(waitFor(() -> composer.getState().attachedImages.size() == 1 && composer.getState().attachedImages.get(0).mImageId > 0));
        String imageUrl = composer.getState().attachedImages.get(0).mImageUrl;
        type((TypeAheadEditText) composer.findViewById(R.id.autocomplete_textview), "Look at this");
        next(composer);
        // The text names no brand, so Next opens brand tagging, where @Bean is chosen from its own
        // typeahead.
        assertTrue(waitFor(() -> current(composer) instanceof BrandTagFragment));
        TypeAheadEditText brands = (TypeAheadEditText) composer.findViewById(R.id.brand_typeahead);
        type(brands, "@Bean");
        assertTrue(waitFor(brands::isPopupShowing));
        brands.onItemClick(null, null, 0, 0);
        next(composer);
        assertTrue(waitFor(() -> current(composer) instanceof YapPostSubmitFragment));

        Post post = yapAndBackHome(composer, "Look at this");
        assertEquals(imageUrl, post.postFiles.get(0).image);
        assertEquals("Bean Bros", post.brandList.get(0).brandName);
        // Picasso hands on what it loaded in batches, 200 ms apart on the device's clock.
        assertTrue(waitFor(() -> {
            // Each poll advances the main looper by 50 ms, so a 200 ms batch delay passes within
            // four polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return cardOf(post) != null && ((ImageView) cardOf(post).findViewById(R.id.contentImageViewBig)).getDrawable() != null;
        }));
    }

    @Test
    public void storyIsMadeWithAFeedPostAndAnotherPostIsAddedToIt() throws Exception {
        openHome();
        StoryPickActivity pick = pickStoryForAFeedPost();
        // The picker's intent carries the feed post under YapStoriesFragment.POST, which records
        // which yap began the story.
        Post first = (Post) pick.getIntent().getSerializableExtra(YapStoriesFragment.POST);
        newStory(pick, "Beach days");
        // newStory ends with the picker finished and the new story in its result under
        // STORY_PICKED.
        StorySliverData story = (StorySliverData) shadowOf(pick).getResultIntent().getSerializableExtra(StoryPickActivity.STORY_PICKED);
        assertEquals("Beach days", story.title);

        StoryPickActivity second = pickStoryForAFeedPost();
        Post other = (Post) second.getIntent().getSerializableExtra(YapStoriesFragment.POST);
        ListView stories = (ListView) second.findViewById(R.id.story_listview);
        // The second yap also has no story yet; once the list shows more than one row, its first
        // row is picked as the story just made.
        assertTrue(waitFor(() -> stories.getChildCount() > 1));
        stories.performItemClick(stories.getChildAt(0), 0, 0);
        assertTrue(waitFor(second::isFinishing));
        Post added = (Post) shadowOf(second).getResultIntent().getSerializableExtra(YapStoriesFragment.POST);
        // The returned post now counts one story.
        assertEquals(1, added.storyCount);

        List<Long> inStory = new ArrayList<>();
        // Asks the server directly for the story's posts; the callback collects their ids into
        // inStory, and the last argument is null.
        PostService.getByStory(story.storyId, response -> {
            for (FeedItem item : response.response.data) {
                inStory.add(((Post) item).postId);
            }
        }, null);
        // The story must list exactly both posts, in the order they were added.
        assertTrue(waitFor(() -> inStory.size() == 2));
        assertEquals(Arrays.asList(first.postId, other.postId), inStory);
    }

    /** Makes a new story with the given title from the story picker, which then ends with it picked. */
    private static void newStory(StoryPickActivity pick, String title) throws InterruptedException {
        // The new-story button shows a dialog fragment; idling commits it so it can be found by
        // the tag of its class's simple name.
        pick.findViewById(R.id.story_new).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((YapStoryDialogFragment) pick.getSupportFragmentManager()
                .findFragmentByTag(YapStoryDialogFragment.class.getSimpleName())).getDialog();
        ((EditText) dialog.findViewById(R.id.story_edittext)).setText(title);
        dialog.findViewById(R.id.story_save).performClick();
        assertTrue(waitFor(pick::isFinishing));
    }

    @Test
    public void yapInAStoryIsAddedToTwoMoreFromItsStoriesList() throws Exception {
        ListView stories = storiesOfAYapInAStory();
        for (String title : new String[] {"Lap one", "Lap two"}) {
            // Each round taps the story row on the stories screen inside home, which starts a
            // picker.
            mHome.findViewById(R.id.story_container).performClick();
            // A device hands the picker its own copy of the yap, parcelled with the intent.
            Intent request = shadowOf(mHome).getNextStartedActivity();
            Parcel parcel = Parcel.obtain();
            request.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // The picker is built from the unparcelled copy, and setup takes it through create,
            // start and resume.
            StoryPickActivity pick = Robolectric.buildActivity(StoryPickActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup().get();
            newStory(pick, title);
            // Its result goes to home under the original request, which should add the new story
            // to the list shown.
            shadowOf(mHome).receiveResult(request, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < stories.getAdapter().getCount(); i++) {
            titles.add(((StorySliverData) stories.getAdapter().getItem(i)).title);
        }
        // The list must hold the seeded Race week plus both new stories; on failure, the message
        // prints every title found.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList("Race week", "Lap one", "Lap two")));
    }

    @Test
    public void storyTappedTwiceInAYapsStoriesListShowsItsYapsOnBothScreens() throws Exception {
        ListView stories = storiesOfAYapInAStory();
        assertTrue(waitFor(() -> stories.getChildCount() > 0));
        // The second screen covers the first before the first one's yaps arrive.
        stories.performItemClick(stories.getChildAt(0), 0, 0);
        stories.performItemClick(stories.getChildAt(0), 0, 0);
        // Both taps are sent before the first screen's yaps load; the top screen must end up
        // paging through 2 yaps.
        assertTrue(waitFor(() -> storyPages() == 2));
        // After back removes the top screen, the one beneath must still show its 2 pages, so the
        // reply it got while covered was kept.
        mHome.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, storyPages());
    }

    /** Opens the stories list of the first home feed yap that is in a story, from the seed data. */
    private ListView storiesOfAYapInAStory() throws Exception {
        // Resets the stub data so the feed again holds a seeded yap that is already in a story.
        StubServer.reset();
        openHome();
        tapStoryBadge(post -> post.storyCount > 0);
        return (ListView) mHome.findViewById(R.id.story_listview);
    }

    /** The number of yaps that the story screen shown pages through. */
    private int storyPages() {
        ViewPager pager = (ViewPager) mHome.findViewById(R.id.story_pager);
        // -1 means there is no story pager or adapter yet, which a wait for 2 simply keeps polling
        // past.
        return pager == null || pager.getAdapter() == null ? -1 : pager.getAdapter().getCount();
    }

    /** Taps the story badge of the first home feed card whose yap is in no story yet. */
    private StoryPickActivity pickStoryForAFeedPost() throws Exception {
        tapStoryBadge(post -> post.storyCount == 0);
        return (StoryPickActivity) follow(mHome);
    }

    /** Taps the story badge of the first home feed card whose yap passes the test. */
    private void tapStoryBadge(Predicate<Post> test) throws InterruptedException {
        ListView list = homeList();
        // The position is kept in an array so the lambda can set it; setSelection scrolls that row
        // into view.
        int[] position = new int[1];
        assertTrue(waitFor(() -> (position[0] = feedPosition(list, test)) != -1));
        list.setSelection(position[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the row's child index is its position minus the first visible position,
        // for example 7 minus 5 gives child 2.
        list.getChildAt(position[0] - list.getFirstVisiblePosition()).findViewById(R.id.storyBadgedIcon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int feedPosition(ListView list, Predicate<Post> test) {
        // Scans the adapter's items, not only laid-out rows, so posts off screen count too; -1
        // means none yet.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Post && test.test((Post) list.getItemAtPosition(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Under the ar-rEG locale, numbers format with Arabic-Indic digits; the test only needs every
     * style thumbnail and the main preview to get an image.
     */
    @Test
    @Config(qualifiers = "ar-rEG")
    public void textIsStyledOnADeviceWithArabicDigits() throws Exception {
        YapCreationActivity composer = openComposer();
        type((TypeAheadEditText) composer.findViewById(R.id.autocomplete_textview), "Sunny day");
        composer.findViewById(R.id.text_style_option).performClick();
        assertTrue(waitFor(() -> current(composer) instanceof TextStyleFragment));
        View style = current(composer).getView();
        ViewGroup thumbnails = style.findViewById(R.id.filter_container);
        assertTrue(waitFor(() -> {
            // Each poll moves the main looper 50 ms so delayed image loads can finish; a single
            // empty thumbnail fails that poll.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (int i = 0; i < thumbnails.getChildCount(); i++) {
                if (((ImageView) thumbnails.getChildAt(i).findViewById(R.id.preview_image)).getDrawable() == null) {
                    return false;
                }
            }
            return ((ImageView) style.findViewById(R.id.main_image)).getDrawable() != null;
        }));
    }

    @Test
    public void emptyTextIsRefusedAndTextWithoutBrandGoesToBrandTags() throws Exception {
        YapCreationActivity composer = openComposer();
        // Next with no text shows this alert and leaves the composer on its text screen.
        next(composer);
        assertEquals("Please enter your text for the yap!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(current(composer) instanceof YapTextCreationFragment);

        type((TypeAheadEditText) composer.findViewById(R.id.autocomplete_textview), "Just words");
        next(composer);
        assertTrue(waitFor(() -> current(composer) instanceof BrandTagFragment));
    }

    private void openHome() throws Exception {
        // Signs in as ann with a stored token and keeps the home that the launcher opens, which
        // every feed helper reads.
        storeToken("ann", "secret1");
        Activity launcher = launch();
        assertTrue(waitFor(launcher::isFinishing));
        mHome = (HomeActivity) follow(launcher);
    }

    private YapCreationActivity openComposer() throws Exception {
        openHome();
        mHome.findViewById(R.id.yap_button).performClick();
        // Saved before follow, since peeking leaves the intent for follow while yapAndBackHome
        // needs it afterwards.
        mComposerRequest = shadowOf(mHome).peekNextStartedActivity();
        YapCreationActivity composer = (YapCreationActivity) follow(mHome);
        assertTrue(waitFor(() -> current(composer) instanceof YapTextCreationFragment));
        return composer;
    }

    /**
     * Taps Yap on the share screen, hands the composer's result to home and waits for the home feed
     * to show the yap whose text has the given part.
     */
    private Post yapAndBackHome(YapCreationActivity composer, String part) throws Exception {
        current(composer).getView().findViewById(R.id.yap_button).performClick();
        // Tapping Yap finishes the composer with RESULT_OK; its result intent is then handed to
        // home under the saved request.
        assertTrue(waitFor(composer::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        shadowOf(mHome).receiveResult(mComposerRequest, Activity.RESULT_OK, shadowOf(composer).getResultIntent());
        Post[] found = new Post[1];
        // The feed is polled by text part, because the new post's id is unknown until it appears.
        assertTrue(waitFor(() -> (found[0] = feedPost(part)) != null));
        return found[0];
    }

    private ListView homeList() {
        // The view of the fragment in home_content is the pull-to-refresh list itself, and its
        // inner ListView holds the rows.
        return ((PullToRefreshListView) mHome.getSupportFragmentManager().findFragmentById(R.id.home_content).getView())
                .getRefreshableView();
    }

    private Post feedPost(String part) {
        ListAdapter adapter = homeList().getAdapter();
        // A null adapter, before the feed is set up, just yields null so the caller keeps polling.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Post && ((Post) item).postText != null && ((Post) item).postText.contains(part)) {
                return (Post) item;
            }
        }
        return null;
    }

    private static Fragment current(YapCreationActivity composer) {
        // The composer's current step is whichever fragment sits in creation_container, looked up
        // afresh on each call.
        return composer.getSupportFragmentManager().findFragmentById(R.id.creation_container);
    }

    private static void next(YapCreationActivity composer) {
        // Next lives in the custom action bar view, not in the fragment; idling runs what the
        // click queues on the main thread.
        composer.getActionBarView().findViewById(R.id.button_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text a character at a time at the cursor, as a keyboard does. */
    private static void type(TypeAheadEditText field, String text) {
        for (char c : text.toCharArray()) {
            // Inserting at the cursor makes each character a separate edit, so the text watchers
            // see the text as typed rather than in one change.
            field.getText().insert(field.getSelectionStart(), String.valueOf(c));
        }
    }
}
