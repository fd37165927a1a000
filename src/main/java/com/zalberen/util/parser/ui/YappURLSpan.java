package com.zalberen.util.parser.ui;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * Link span for hashtags, users, brands and categories ({@code zalberen://<kind>/<id>}, which a
 * click opens through the app's own deep link) and for web sites. Drawn in mColor, bold when
 * mBold is set, without underline.
 */
public class YappURLSpan extends URLSpan {

    /**
     * ARGB with an alpha byte of 0xFF, so the colour is fully opaque.
     */
    public static final int ZALBEREN_GREEN = 0xFF3DAE49;

    public int mColor = ZALBEREN_GREEN;
    protected boolean mBold;

    public YappURLSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Super is not called, so the base link colour and the underline it would set are left
        // out.
        ds.setColor(mColor);
        ds.setFakeBoldText(mBold);
    }
}
