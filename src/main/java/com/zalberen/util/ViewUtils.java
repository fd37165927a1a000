package com.zalberen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zalberen.R;

/**
 * Static helpers for dialogs, pixel sizes, the soft keyboard and views built in code.
 */
public class ViewUtils {

    /**
     * Padding on all four sides of each tab.
     */
    private static final float TAB_PADDING_DP = 10f;

    /**
     * Receives the choice made in the picture-source dialog of {@link #showProfilePictureOptions}.
     */
    public interface OnPictureDialogPickListener {
        void onCameraOptionPicked();

        void onGalleryOptionPicked();

        void onCancel();
    }

    /**
     * Turns density-independent pixels into pixels of this screen.
     */
    public static int toPixels(float dp, Context context) {
        // Rounded to whole pixels: 10dp at density 1.5 gives 15px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int getDisplayWidth(Context context) {
        // The width in the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The id of the view that an activity's content goes into.
     */
    public static int getContentViewCompat() {
        return android.R.id.content;
    }

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    public static void showKeyboard(View view) {
        // showSoftInput acts on the focused view, so focus comes first.
        view.requestFocus();
        getInputManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        // The keyboard is hidden for the view's window.
        getInputManager(view).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private static InputMethodManager getInputManager(View view) {
        return (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * A message dialog with one OK button that only closes it.
     */
    public static void showDialog(Context context, String message) {
        showDialog(context, message, null);
    }

    public static void showDialog(Context context, int messageId) {
        showDialog(context, context.getString(messageId));
    }

    /**
     * A message dialog whose OK button calls the listener; it can't be cancelled, so the listener
     * always runs.
     */
    public static void showDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        // Without a listener, Back or a touch outside can close it; with one, only OK does.
        new AlertDialog.Builder(context).setMessage(message).setCancelable(listener == null)
                .setPositiveButton(android.R.string.ok, listener).show();
    }

    public static void showDialog(Context context, int messageId, DialogInterface.OnClickListener listener) {
        showDialog(context, context.getString(messageId), listener);
    }

    /**
     * A question: the positive button calls the listener, the negative one only closes the dialog.
     */
    public static void showDialog(Context context, String message, String positive, String negative,
            DialogInterface.OnClickListener listener) {
        // This one can be cancelled, so Back closes it without calling the listener.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(positive, listener)
                .setNegativeButton(negative, null).show();
    }

    /**
     * Offers the camera or the gallery as a picture's source; Cancel or Back call onCancel.
     */
    public static void showProfilePictureOptions(Context context, final OnPictureDialogPickListener listener) {
        new AlertDialog.Builder(context).setTitle(R.string.picture_options_title)
                .setItems(R.array.picture_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 is the first item of R.array.picture_options; every other index
                        // means the gallery, so the array's order must match.
                        if (which == 0) {
                            listener.onCameraOptionPicked();
                        } else {
                            listener.onGalleryOptionPicked();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel, unlike dismiss, runs the cancel listener, so Cancel and Back
                        // both reach onCancel.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                }).show();
    }

    public static void showCustomizedToast(Activity activity, String message, int duration, boolean centered) {
        // duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(activity, message, duration);
        if (centered) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    /**
     * Adds a tab labelled with the string to the end of the container, each tab taking an equal
     * share of its width.
     */
    public static TextView addTab(LinearLayout container, int textId) {
        Context context = container.getContext();
        TextView tab = new TextView(context);
        tab.setText(textId);
        tab.setGravity(Gravity.CENTER);
        int padding = toPixels(TAB_PADDING_DP, context);
        tab.setPadding(padding, padding, padding, padding);
        // Width 0 with weight 1 lets the weight alone set the width; shares are equal only while
        // every child is added this way.
        container.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return tab;
    }

    public static ListView constructListView(Context context) {
        return clearDivider(new ListView(context));
    }

    public static PullToRefreshListView constructPullToRefreshListView(Context context) {
        PullToRefreshListView listView = new PullToRefreshListView(context);
        // The pull-to-refresh view wraps the list, so the divider is cleared on the inner
        // ListView.
        clearDivider(listView.getRefreshableView());
        return listView;
    }

    private static ListView clearDivider(ListView listView) {
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // Keeps the list from drawing a solid colour behind its rows while scrolling.
        listView.setCacheColorHint(Color.TRANSPARENT);
        return listView;
    }
}
