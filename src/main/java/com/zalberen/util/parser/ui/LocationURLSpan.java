package com.zalberen.util.parser.ui;

import android.net.Uri;
import android.text.style.URLSpan;

/**
 * Link span over the "At ..." location line of a post being written
 * ({@code zalberen://location/<locationId>}).
 */
public class LocationURLSpan extends URLSpan {

    public final Uri uri;

    public LocationURLSpan(String url) {
        super(url);
        // Parsed once; the location id is its last path segment.
        uri = Uri.parse(url);
    }
}
