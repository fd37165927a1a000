/*
 * Opens the rewards screen from the home shell's side menu as ann before each test, against a
 * freshly reset StubServer, then checks coins, badges, promo codes and redeeming offers. The setup
 * leaves the daily bonus screen pending as a start-for-result on home. Tests build each started
 * screen with startedForResult and deliver its result back with handBack, so a chain of screens is
 * handed back from the innermost out. The helpers find views by exact shown text, collect the
 * shown badges by walking the tree, and dialogMessage consumes the latest alert dialog.
 */
package com.zalberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalberen.stubs.StubServer;
import com.zalberen.ui.activities.CategorySelectActivity;
import com.zalberen.ui.activities.DailyBonusActivity;
import com.zalberen.ui.activities.HomeActivity;
import com.zalberen.ui.activities.OfferListActivity;
import com.zalberen.ui.activities.RedeemRewardActivity;
import com.zalberen.ui.view.BadgeView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Rewards from the side menu, as ann (120 coins): her badges, the daily bonus, promo codes and
 * redeeming offers, with the coins the stubs/ server keeps. A tall screen shows every offer type.
 */
@Config(qualifiers = "h1280dp")
public class RewardsTest extends AppHost {

    /**
     * Set in openRewards and used by each test as the activity that holds the rewards screen.
     */
    private HomeActivity mHome;

    @Before
    public void openRewards() throws Exception {
        StubServer.reset();
        storeToken("ann", "secret1");
        Activity launcher = launch();
        assertTrue(waitFor(launcher::isFinishing));
        mHome = (HomeActivity) follow(launcher);
        shadowOf(launcher).getNextStartedActivityForResult();
        AbsListView menu = (AbsListView) mHome.findViewById(R.id.menu_list);
        // Position 0 of the side menu opens rewards; the null view and id 0 only fill
        // performItemClick's arguments.
        menu.performItemClick(null, 0, 0);
        // Ann hasn't claimed today's bonus: rewards opens it once the bonus has loaded.
        assertTrue(waitFor(() -> shadowOf(mHome).peekNextStartedActivityForResult() != null));
    }

    @Test
    public void claimingTheDailyBonusRaisesTheCoins() throws Exception {
        // Ann starts at 120; the bonus screen lists day 3 at 15 and home shows day 1 at +5.
        // Claiming day 1 gives 5, so once the result is handed back the count reads 120 + 5 = 125.
        assertEquals("120", text(mHome, R.id.user_coins_textview));
        DailyBonusActivity bonus = (DailyBonusActivity) startedForResult(mHome);
        assertEquals("15", text(bonus, R.id.day3AwardTextView));
        assertTrue(shows(mHome, "Day 1\n+5"));
        bonus.findViewById(R.id.claimBonusButton).performClick();
        assertTrue(waitFor(bonus::isFinishing));
        assertEquals("You got 5 coins: day 1 of your daily bonus", ShadowToast.getTextOfLatestToast());
        handBack(mHome, bonus);
        assertTrue(waitFor(() -> "125".equals(text(mHome, R.id.user_coins_textview))));

        // The profile's coin total opens the coin history page of ann's token.
        mHome.findViewById(R.id.user_profile_imageview).performClick();
        assertTrue(waitFor(() -> mHome.findViewById(R.id.totalCointTextView) != null));
        mHome.findViewById(R.id.totalCointTextView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The URL the WebView loaded is fetched straight from the stub server. The page must show
        // the new total of 125 and the +5 entry, and it serves as the failure message.
        URL history = new URL(shadowOf((WebView) mHome.findViewById(R.id.webView)).getLastLoadedUrl());
        try (InputStream in = history.openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("ann: 125 coins") && page.contains("+5 Daily bonus, day 1"));
        }
    }

    @Test
    public void awardsListTheBadgesAndATapOpensOne() throws Exception {
        List<BadgeView> badges = new ArrayList<>();
        // Badges arrive late, so the walk is repeated until exactly three have been collected; the
        // contains check keeps later passes from adding a badge twice.
        assertTrue(waitFor(() -> badges(mHome.getWindow().getDecorView(), badges) == 3));
        badges.get(0).performClick();
        assertTrue(waitFor(() -> shows(mHome, "You posted your first yap.")));
    }

    @Test
    public void promoCodeShowsTheServersAnswer() throws Exception {
        openRedeemTab();
        EditText code = (EditText) mHome.findViewById(R.id.promoCodeEdit);
        code.setText("NOPE");
        mHome.findViewById(R.id.submitBtn).performClick();
        // Each submit must show a dialog; dialogMessage dismisses it and resets, so the next call
        // waits for a fresh one.
        assertEquals("The promo code NOPE is not valid", dialogMessage());
        code.setText("welcome10");
        mHome.findViewById(R.id.submitBtn).performClick();
        assertEquals("You got 10 coins!", dialogMessage());
    }

    @Test
    public void redeemSpendsCoinsOrShowsTheRefusal() throws Exception {
        openRedeemTab();
        // Deals opens the categories, Food opens the offers, and the offer opens the redeem
        // screen.
        click(mHome, "Deals");
        CategorySelectActivity categories = (CategorySelectActivity) startedForResult(mHome);
        assertTrue(waitFor(() -> shows(categories, "Food")));
        click(categories, "Food");
        OfferListActivity offers = (OfferListActivity) startedForResult(categories);
        assertTrue(waitFor(() -> shows(offers, "Two slices for one")));
        click(offers, "Two slices for one");
        RedeemRewardActivity redeem = (RedeemRewardActivity) startedForResult(offers);
        redeem.findViewById(R.id.redeem_offer_button).performClick();
        assertTrue(waitFor(redeem::isFinishing));
        // Results go back from the innermost screen out, each to its starter, because handBack
        // takes the starter's oldest pending request. Ann's 120 then reads 70, so the offer cost
        // 50.
        handBack(offers, redeem);
        offers.finish();
        handBack(categories, offers);
        categories.finish();
        handBack(mHome, categories);
        assertEquals("70", text(mHome, R.id.coinCountTextView));

        click(mHome, "Gift cards");
        OfferListActivity giftCards = (OfferListActivity) startedForResult(mHome);
        assertTrue(waitFor(() -> shows(giftCards, "Kickit $20 card")));
        click(giftCards, "Kickit $20 card");
        RedeemRewardActivity refused = (RedeemRewardActivity) startedForResult(giftCards);
        refused.findViewById(R.id.redeem_offer_button).performClick();
        // The gift card costs 400 against ann's 70, so the refusal dialog states both numbers.
        assertEquals("Not enough coins: this offer costs 400 and you have 70", dialogMessage());
    }

    private void openRedeemTab() throws Exception {
        ((ViewGroup) mHome.findViewById(R.id.tab_container)).getChildAt(1).performClick();
        assertTrue(waitFor(() -> shows(mHome, "Gift cards")));
    }

    /** Starts the activity that from started for a result last. */
    private static Activity startedForResult(Activity from) throws Exception {
        // Waits for a pending request and reads it without removing it, then builds the named
        // activity class with that intent. The request stays listed so that handBack can take it
        // later.
        assertTrue(waitFor(() -> shadowOf(from).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
        Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, next.intent).setup().get();
    }

    /** Hands the finished activity's result to the one that started it. */
    private static void handBack(Activity to, Activity finished) throws Exception {
        // Takes the starter's oldest pending request and delivers the finished activity's result
        // code and data to it.
        ShadowActivity.IntentForResult request = shadowOf(to).getNextStartedActivityForResult();
        shadowOf(to).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // The condition is always false, so this waits out the bound of 300 to let the result's
        // follow-up work run.
        waitFor(() -> false, 300);
    }

    private static String dialogMessage() throws Exception {
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        // Clears the latest dialog, so the next wait can't see this one again.
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    private static String text(Activity activity, int id) {
        // Throws when the view is missing or is not a TextView, which fails the test at once.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Taps the row or cell that shows the text, as a finger would. */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Climbs from the text view to the nearest ancestor with a click listener, stopping at a
        // list row. A row is clicked through performItemClick on its list, with its position and
        // id, so the list's item listener runs.
        while (!view.hasOnClickListeners() && !(view.getParent() instanceof AbsListView)) {
            view = (View) view.getParent();
        }
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            AbsListView list = (AbsListView) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        }
    }

    /** Collects the shown badges into out; returns how many there are. */
    private static int badges(View view, List<BadgeView> out) {
        if (view instanceof BadgeView && view.isShown() && !out.contains(view)) {
            out.add((BadgeView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            badges(((ViewGroup) view).getChildAt(i), out);
        }
        return out.size();
    }

    private static View find(View view, String text) {
        // Needs an exact whole-text match on a shown TextView and searches depth first, returning
        // the first hit.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
