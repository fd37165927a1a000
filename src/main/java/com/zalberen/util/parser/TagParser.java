package com.zalberen.util.parser;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.zalberen.R;
import com.zalberen.util.parser.ui.BrandURLSpan;
import com.zalberen.util.parser.ui.EmojiImageSpan;
import com.zalberen.util.parser.ui.MoreClickableSpan;
import com.zalberen.util.parser.ui.VideoSpan;
import com.zalberen.util.parser.ui.YappURLSpan;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the tagged text of posts and comments into styled, clickable text and back. The tags,
 * as the server stores them:
 * <ul>
 * <li>{@code <hashtag id="7">#name</hashtag>}, {@code <user id="7">@name</user>}: a
 * {@link YappURLSpan} to {@code zalberen://hashtag/7} or {@code zalberen://user/7} over the text;</li>
 * <li>{@code <brand id="7">@name</brand>}, {@code <category id="7">@name</category>}: a
 * {@link BrandURLSpan} ({@code zalberen://brand/7}, {@code zalberen://category/7}); a brand's mood
 * is an emoji tag at the end of its text, {@code <brand id="7">@name<emoji id="4"/></brand>};</li>
 * <li>{@code <emoji id="4"/>}: an {@link EmojiImageSpan} of that {@code Emoji} id on one U+FFFC;</li>
 * <li>{@code <video url="..." thumbnail="..."/>}: an empty {@link VideoSpan};</li>
 * <li>{@code <more/>}: the text after it is hidden behind a "more" {@link MoreClickableSpan}.</li>
 * </ul>
 * Ids are digits; the text is not escaped, and anything else stays as it is.
 */
public final class TagParser {

    private static final String SCHEME = "zalberen://";
    private static final String MORE_TAG = "<more/>";
    private static final String OBJECT_CHAR = "\uFFFC";
    /**
     * Groups: 1 kind, 2 id, 3 inner text, 4 emoji id, 5 url, 6 thumbnail. \1 makes the closing tag
     * match the opening one, and the lazy +? with DOTALL stops at the first such closing tag,
     * across lines.
     */
    private static final Pattern TAG = Pattern.compile(
            "<(hashtag|user|brand|category) id=\"(\\d+)\">(.+?)</\\1>"
                    + "|<emoji id=\"(\\d+)\"/>"
                    + "|<video url=\"([^\"]*)\" thumbnail=\"([^\"]*)\"/>", Pattern.DOTALL);
    /** Drawables by Emoji ordinal; None has none. */
    private static final int[] EMOJI_DRAWABLES = {0, R.drawable.emoji_angry, R.drawable.emoji_sad,
            R.drawable.emoji_indifferent, R.drawable.emoji_happy, R.drawable.emoji_love};

    private TagParser() {
    }

    public static SpannableStringBuilder toSpan(Resources res, String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // Only the first <more/> counts; everything after it is left out of the result, not only
        // hidden.
        int more = text.indexOf(MORE_TAG);
        append(res, builder, more == -1 ? text : text.substring(0, more));
        if (more != -1) {
            int start = builder.length();
            builder.append(res.getString(R.string.more_link));
            builder.setSpan(new MoreClickableSpan(), start, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /** The text as toSpan shows it, without spans or emoji. */
    public static String toUnFormattedText(Resources res, String text) {
        // Removes the U+FFFC of each emoji; a video had no character. The "more" link's text
        // stays.
        return toSpan(res, text).toString().replace(OBJECT_CHAR, "");
    }

    private static void append(Resources res, SpannableStringBuilder builder, String text) {
        Matcher m = TAG.matcher(text);
        int last = 0;
        while (m.find()) {
            builder.append(text, last, m.start());
            int start = builder.length();
            if (m.group(1) != null) {
                // The inner text is parsed first, so its emoji become spans before the link covers
                // them.
                append(res, builder, m.group(3));
                String url = SCHEME + m.group(1) + "/" + m.group(2);
                YappURLSpan span;
                if (m.group(1).equals("brand") || m.group(1).equals("category")) {
                    BrandURLSpan brandSpan = new BrandURLSpan(url);
                    // A brand's mood is the first emoji inside its text.
                    EmojiImageSpan[] moods = builder.getSpans(start, builder.length(),
                            EmojiImageSpan.class);
                    if (moods.length > 0) {
                        brandSpan.mood = moods[0].getEmojiId();
                    }
                    span = brandSpan;
                } else {
                    span = new YappURLSpan(url);
                }
                // Text typed at either edge stays outside the link.
                builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (m.group(4) != null) {
                // Ids are digits only, but one too long for an int throws NumberFormatException.
                int emojiId = Integer.parseInt(m.group(4));
                Drawable emoji = getEmoji(res, emojiId);
                // ImageSpan draws with the drawable's bounds, so they are set to its natural size.
                emoji.setBounds(0, 0, emoji.getIntrinsicWidth(), emoji.getIntrinsicHeight());
                builder.append(OBJECT_CHAR);
                builder.setSpan(new EmojiImageSpan(emojiId, emoji), start, builder.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // A zero-length span at this point; a video adds no character.
                builder.setSpan(new VideoSpan(m.group(5), m.group(6)), start, start,
                        Spanned.SPAN_MARK_MARK);
            }
            last = m.end();
        }
        builder.append(text, last, text.length());
    }

    /** The tagged text of an edited text, its link spans and emoji written as tags. */
    public static String toTag(final Editable editable) {
        StringBuilder tagged = new StringBuilder();
        YappURLSpan[] spans = editable.getSpans(0, editable.length(), YappURLSpan.class);
        // getSpans doesn't return spans by position, so they are sorted by start.
        Arrays.sort(spans, (a, b) -> editable.getSpanStart(a) - editable.getSpanStart(b));
        int done = 0;
        for (YappURLSpan span : spans) {
            int start = editable.getSpanStart(span);
            // A span starting inside one already written is skipped.
            if (start < done) {
                continue;
            }
            appendWithEmoji(editable, done, start, tagged);
            Uri uri = Uri.parse(span.getURL());
            tagged.append('<').append(uri.getHost()).append(" id=\"")
                    .append(uri.getLastPathSegment()).append("\">");
            done = editable.getSpanEnd(span);
            // The mood goes back as the emoji tag inside the text; video and "more" spans are not
            // written back.
            appendWithEmoji(editable, start, done, tagged);
            tagged.append("</").append(uri.getHost()).append('>');
        }
        appendWithEmoji(editable, done, editable.length(), tagged);
        return tagged.toString();
    }

    private static void appendWithEmoji(Spanned text, int start, int end, StringBuilder tagged) {
        for (int i = start; i < end; i++) {
            EmojiImageSpan[] emojis = text.getSpans(i, i + 1, EmojiImageSpan.class);
            // An emoji is written once, at its first character, and i jumps past the characters it
            // covers.
            if (emojis.length > 0 && text.getSpanStart(emojis[0]) == i) {
                tagged.append("<emoji id=\"").append(emojis[0].getEmojiId()).append("\"/>");
                i = text.getSpanEnd(emojis[0]) - 1;
            } else {
                tagged.append(text.charAt(i));
            }
        }
    }

    /** The drawable of an {@code Emoji} id (its ordinal), 0 for None. */
    public static int getDrawableId(int emojiId) {
        // Ids outside 0 to 5 throw ArrayIndexOutOfBoundsException.
        return EMOJI_DRAWABLES[emojiId];
    }

    /**
     * Resources.getDrawable(int) without a theme is deprecated.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getEmoji(Resources res, int emojiId) {
        return res.getDrawable(getDrawableId(emojiId));
    }
}
