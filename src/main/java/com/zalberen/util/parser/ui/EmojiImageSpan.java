package com.zalberen.util.parser.ui;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

/**
 * Emoji image drawn over one character of the text, keeping the emoji's id.
 */
public class EmojiImageSpan extends ImageSpan {

    private final int mEmojiId;

    public EmojiImageSpan(int emojiId, Drawable drawable) {
        // Drawn with the bounds the caller set on the drawable, aligned to the line's bottom as
        // ImageSpan's default.
        super(drawable);
        mEmojiId = emojiId;
    }

    public int getEmojiId() {
        return mEmojiId;
    }
}
