package com.zalberen.util.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.zalberen.util.parser.ui.BrandURLSpan;
import com.zalberen.util.parser.ui.EmojiImageSpan;
import com.zalberen.util.parser.ui.MoreClickableSpan;
import com.zalberen.util.parser.ui.YappURLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TagParserTest {

    /**
     * The emoji tag sits inside the brand tag, so the brand's link must also cover the emoji's
     * placeholder character.
     */
    private static final String TAGGED = "Hi <user id=\"3\">@ann</user> <hashtag id=\"9\">#fun</hashtag>"
            + " at <brand id=\"5\">@Acme<emoji id=\"4\"/></brand> in <category id=\"2\">@Food</category>!";

    private final Resources mRes = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void mentionsHashtagsAndBrandsBecomeLinksOverTheirText() {
        SpannableStringBuilder text = TagParser.toSpan(mRes, TAGGED);
        assertEquals("Hi @ann #fun at @Acme\uFFFC in @Food!", text.toString());
        assertLink(text, "@ann", "zalberen://user/3");
        assertLink(text, "#fun", "zalberen://hashtag/9");
        BrandURLSpan brand = (BrandURLSpan) assertLink(text, "@Acme\uFFFC", "zalberen://brand/5");
        assertTrue(brand.isBrandMention());
        assertEquals(5, brand.getItemId());
        // The id of the nested emoji (4) becomes the brand span's mood.
        assertEquals(4, brand.mood);
        BrandURLSpan category = (BrandURLSpan) assertLink(text, "@Food", "zalberen://category/2");
        assertTrue(category.isCategory());
        assertFalse(category.isBrand());
        assertEquals(1, text.getSpans(0, text.length(), EmojiImageSpan.class).length);
    }

    @Test
    public void toTagWritesBackTheEditedText() {
        Editable edited = TagParser.toSpan(mRes, TAGGED);
        // toTag must rebuild the exact input string, with the same attribute quoting and the emoji
        // inside the brand element.
        assertEquals(TAGGED, TagParser.toTag(edited));

        // As the editor leaves a suggested brand after its mood is picked.
        Editable typed = new SpannableStringBuilder("Love @Nike\uFFFC ");
        // Offsets 5 to 11 cover "@Nike" and the placeholder at index 10, which is the span layout
        // toTag turns back into a nested emoji.
        typed.setSpan(new BrandURLSpan("zalberen://brand/8"), 5, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        typed.setSpan(new EmojiImageSpan(5, TagParser.getEmoji(mRes, 5)), 10, 11,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        assertEquals("Love <brand id=\"8\">@Nike<emoji id=\"5\"/></brand> ", TagParser.toTag(typed));
    }

    @Test
    public void moreTagHidesTheRestBehindALink() {
        SpannableStringBuilder text = TagParser.toSpan(mRes, "Short part<more/> and the rest");
        MoreClickableSpan[] more = text.getSpans(0, text.length(), MoreClickableSpan.class);
        assertEquals(1, more.length);
        assertEquals("Short part", text.subSequence(0, text.getSpanStart(more[0])).toString());
        // The text after the more tag is removed from the built text, not just hidden under a
        // span.
        assertFalse(text.toString().contains("rest"));
    }

    /**
     * Finds the first occurrence of the shown text and requires exactly one YappURLSpan
     * overlapping it. That span must carry the given URL and start and end exactly on the shown
     * text. The span is returned so callers can cast it to BrandURLSpan.
     */
    private static URLSpan assertLink(Spanned text, String shown, String url) {
        int start = text.toString().indexOf(shown);
        // getSpans also returns spans that only overlap this range, so the exact bounds are
        // checked separately below.
        YappURLSpan[] spans = text.getSpans(start, start + shown.length(), YappURLSpan.class);
        assertEquals(1, spans.length);
        assertEquals(url, spans[0].getURL());
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(start + shown.length(), text.getSpanEnd(spans[0]));
        return spans[0];
    }
}
