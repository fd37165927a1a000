package com.zalberen.util.parser.ui;

import android.net.Uri;

/**
 * Link span for a brand ({@code zalberen://brand/<id>}, id 0 for a typed brand that matched no
 * suggestion) or a category ({@code zalberen://category/<id>}), with the mood picked for a brand.
 */
public class BrandURLSpan extends YappURLSpan {

    /** Emoji id of the brand's mood, -1 when none was picked. */
    public int mood = -1;

    private final Uri mUri;

    public BrandURLSpan(String url) {
        super(url);
        // Parsed once; the other methods read its host and last segment.
        mUri = Uri.parse(url);
    }

    public boolean isBrand() {
        return "brand".equals(mUri.getHost());
    }

    /** Brands, including a typed one with id 0, become brand mentions of the post. */
    public boolean isBrandMention() {
        // Same as isBrand, so a typed brand with id 0 counts too.
        return isBrand();
    }

    public boolean isCategory() {
        return "category".equals(mUri.getHost());
    }

    /** The brand's or category's id (ClickableSpan.getId() is the platform's span id). */
    public long getItemId() {
        // A missing or non-numeric last segment throws NumberFormatException.
        return Long.parseLong(mUri.getLastPathSegment());
    }
}
