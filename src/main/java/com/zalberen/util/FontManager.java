/*
 * Loads three typefaces from the app's assets on first use and applies them to text views; each
 * getInstance call builds a fresh manager, so the caching holds only within one instance. The
 * regular face is held strongly, the bold one softly so it may be dropped under memory pressure,
 * and the thin one weakly so any collection may drop it, after which the getter loads it again.
 */
package com.zalberen.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class FontManager {

    private Context mContext;

    private SoftReference<Typeface> boldTypeFace;
    private WeakReference<Typeface> thinTypeFace;
    private Typeface regularTypeFace;

    public FontManager(Application context) {
        mContext = context;
    }

    public static FontManager getInstance(Application context) {
        return new FontManager(context);
    }

    public void setFont(TextView v) {
        // A view with no typeface, or a non-bold one, gets the regular face; only a bold typeface
        // maps to the bold face.
        final Typeface tf = v.getTypeface();
        if (tf == null) {
            v.setTypeface(getZalberenRegularFont());
        } else {
            v.setTypeface((tf.isBold()) ? getZalberenBoldFont() : getZalberenRegularFont());
        }
    }

    public Typeface getZalberenBoldFont() {
        Typeface tf = (boldTypeFace == null) ? null : boldTypeFace.get();
        if (tf == null) {
            tf = Typeface.createFromAsset(mContext.getAssets(), "proxima_nova_bold.ttf");
            boldTypeFace = new SoftReference<Typeface>(tf);
        }
        // The getter returns the typeface it holds strongly, so a collection after the check
        // cannot turn it into null.
        return tf;
    }

    public Typeface getZalberenRegularFont() {
        if (regularTypeFace == null) {
            regularTypeFace = Typeface.createFromAsset(mContext.getAssets(), "proxima_nova_regular.ttf");
        }
        return regularTypeFace;
    }

    public Typeface getZalberenThinFont() {
        Typeface tf = (thinTypeFace == null) ? null : thinTypeFace.get();
        if (tf == null) {
            tf = Typeface.createFromAsset(mContext.getAssets(), "proxima_nova_thin.ttf");
            thinTypeFace = new WeakReference<Typeface>(tf);
        }
        return tf;
    }

}
