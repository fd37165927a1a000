package com.zalberen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The README's start command, not a test: starts the stubs/ web service and the app from the
 * launcher of its manifest (with -Dlogin=ann -Dpassword=secret1 a stored sign-in of that user, or
 * -Dtoken=...), follows the screens it opens, prints what the screen shows and saves it as
 * target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHost {

    @Test
    public void start() throws Exception {
        // A login wins over a token when both are given; with neither, nothing is stored before
        // launch.
        if (System.getProperty("login") != null) {
            storeToken(System.getProperty("login"), System.getProperty("password"));
        } else if (System.getProperty("token") != null) {
            storeToken(System.getProperty("token"));
        }
        Activity screen = launch();
        // The condition is never true, so this waits the full 2000 ms to let the screen settle.
        waitFor(() -> false, 2000);
        // Stops when follow answers null; screen then holds the last screen reached.
        for (Activity next = follow(screen); next != null; next = follow(screen)) {
            screen = next;
            waitFor(() -> false, 2000);
        }
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView(), "  ");
        // The latest dialog may already be dismissed, so only one still showing is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        View window = screen.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the window must be laid out by this
        // point.
        Bitmap png = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(png));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png (" + png.getWidth() + "x" + png.getHeight() + ")");
    }

    /** Prints each shown view that has an id or a text, indented by its depth. */
    private static void print(View view, String indent) {
        // A hidden view hides its whole subtree, so its children are skipped as well.
        if (!view.isShown()) {
            return;
        }
        String line = "";
        // Ids made at run time (below 0x01000000) name no resource.
        if (view.getId() != View.NO_ID && (view.getId() >>> 24) != 0) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (!line.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children of an unprinted view keep its indent, so depth counts only printed
                // ancestors.
                print(((ViewGroup) view).getChildAt(i), line.isEmpty() ? indent : indent + "  ");
            }
        }
    }
}
