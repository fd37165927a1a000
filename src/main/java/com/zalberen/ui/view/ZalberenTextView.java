package com.zalberen.ui.view;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.zalberen.util.FontManager;

/**
 * TextView in the app's font (regular, or bold when its typeface is bold).
 */
public class ZalberenTextView extends TextView {

    public ZalberenTextView(Context context) {
        super(context);
        // FontManager takes the Application, so the context's application context is cast to it.
        FontManager.getInstance((Application) context.getApplicationContext()).setFont(this);
    }
}
