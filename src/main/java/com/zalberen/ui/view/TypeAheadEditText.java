/*
 * Turns typed @ and # mentions into linked spans: after each edit it finds the last trigger
 * character before the cursor, queries SearchService, lists matches in an anchored popup and, on a
 * pick or once a non-word character ends the token, replaces the token with a YappURLSpan. Before
 * an edit the watcher records every span that the edit or the selection cuts into; after the edit
 * it runs the query-or-insert step, then deletes each recorded span with its text. Programmatic
 * edits set mBlockCompletion so the watcher skips them. Brand spans open a mood popup that appends
 * an emoji, and a trailing location line is kept out of the selection.
 */
package com.zalberen.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.ListPopupWindow;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.QwertyKeyListener;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zalberen.R;
import com.zalberen.io.model.PostLocation;
import com.zalberen.io.ws.ZalberenResponse;
import com.zalberen.io.ws.services.SearchService;
import com.zalberen.ui.adapter.TypeAheadAdapter;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.parser.TagParser;
import com.zalberen.util.parser.ui.BrandURLSpan;
import com.zalberen.util.parser.ui.EmojiImageSpan;
import com.zalberen.util.parser.ui.LocationURLSpan;
import com.zalberen.util.parser.ui.YappURLSpan;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Acts as the click listener for its own suggestion list and as the mood popup's selection
 * listener.
 */
public class TypeAheadEditText extends EditText implements AdapterView.OnItemClickListener,
        MoodPopupWindow.OnMoodSelectListener {

    /**
     * Minimum number of characters after '@' before a suggestion request is sent; getThreshold
     * picks it.
     */
    public final static int AT_CHAR_THRESHOLD = 1;
    /**
     * Minimum number of characters after '#'. It applies only while mission type-ahead is on;
     * otherwise getThreshold returns Integer.MAX_VALUE.
     */
    public final static int HASH_CHAR_THRESHOLD = 1;
    /**
     * Space in dp taken off the line height when sizing emoji drawables; init converts it to
     * pixels in mEmojiPadding.
     */
    public final static int EMOJI_PADDING = 2;
    protected TypeAheadAdapter mAdapter;
    protected ListPopupWindow mPopup;
    /**
     * 4dp in pixels, added to the popup's vertical offset so the list opens a little below the
     * cursor's baseline.
     */
    protected int mDpMargin;
    /**
     * Set around programmatic edits so that the text watcher neither queries nor inserts or
     * removes spans for text this view writes itself.
     */
    protected boolean mBlockCompletion;
    protected MoodPopupWindow mMoodPopup;
    protected RequestListener listener = new RequestListener();
    public static final int PIXEL_MARGIN = 10;
    /**
     * Change in length, in characters, after which the text watcher dismisses a showing mood
     * popup.
     */
    public static final int MOOD_TEXT_THRESHOLD = 5;

    /**
     * Spans that beforeTextChanged finds broken by the current edit; doAfterSpanCheck empties the
     * list after deleting their text.
     */
    protected List<YappURLSpan> mSpansToRemove = new Vector<YappURLSpan>();
    /**
     * Text length when the mood popup was last shown, or -1 when no popup is being tracked.
     */
    protected int mLastMoodTextCount = -1;
    /**
     * Gates '@' detection in the tokenizer.
     */
    protected boolean mIsTypeAheadEnabled = true;
    /**
     * When on, only Brand and Category results are listed, and an '@' is appended after each mood
     * pick.
     */
    protected boolean mIsBrandTypeAheadEnabled = false;
    /**
     * Gates '#' detection in the tokenizer and the '#' query threshold.
     */
    protected boolean mIsMissionTypeAheadEnabled = true;
    public final static int DEFAULT_THRESHOLD = 1;
    /**
     * When true, the suggestion list is sized and placed above the view instead of below the
     * cursor line.
     */
    protected boolean mIsAbove = false;
    /**
     * Told about each span that doAfterSpanCheck removes; may be null.
     */
    protected OnYappSpanChangeListener mListener;
    protected int mEmojiPadding;

    /**
     * Runs the two-phase span handling and keeps the popup next to the cursor; every callback does
     * nothing while mBlockCompletion is set.
     */
    private TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!mBlockCompletion) {
                Layout layout = getLayout();
                if (layout != null) {
                    int pos = getSelectionStart();
                    int line = layout.getLineForOffset(pos);
                    int baseline = layout.getLineBaseline(line);
                    int bottom = getHeight();
                    // For a list below the view, the offset is the cursor line's baseline minus
                    // the view height plus the margin, which moves the list up to just under the
                    // cursor line. For example, baseline 40, height 120 and margin 8 give -72.
                    if (!mIsAbove) {
                        mPopup.setVerticalOffset(baseline - bottom + mDpMargin);
                    }
                }
                // Once the text has grown or shrunk by five or more characters since the mood
                // popup appeared, the popup closes and tracking stops. For example, a recorded
                // length of 10 and a current length of 15 close it.
                if (mLastMoodTextCount != -1) {
                    int difference = Math.abs(s.length() - mLastMoodTextCount);
                    if (difference >= MOOD_TEXT_THRESHOLD) {
                        mMoodPopup.dismiss();
                        mLastMoodTextCount = -1;
                    }
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!mBlockCompletion) {
                // Must run before the edit, so that span and selection positions still refer to
                // the old text.
                checkBeforeAfterText(start, count, after);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (!mBlockCompletion) {
                // The query-or-insert step runs first, then the span removals recorded before the
                // edit are applied.
                doAfterTextChanged();
                doAfterSpanCheck();
            }
        }
    };

    /**
     * Delimits the token being typed: it starts after the last enabled trigger character and ends
     * where letters and digits stop or where a span begins.
     */
    private MultiAutoCompleteTextView.Tokenizer mTokenizer
            = new MultiAutoCompleteTextView.Tokenizer() {

        @Override
        public int findTokenStart(CharSequence text, int cursor) {

            String textBeforeCursor = text.subSequence(0, cursor).toString();
            int atIndex = -1, sharpIndex = -1;
            if (mIsTypeAheadEnabled) {
                atIndex = textBeforeCursor.lastIndexOf('@');
            }
            if (mIsMissionTypeAheadEnabled) {
                sharpIndex = textBeforeCursor.lastIndexOf('#');
            }

            // The later of the two trigger positions wins; with no trigger the token is empty at
            // the cursor. For example, "hi @ni" with the cursor at 6 returns 4.
            int index = Math.max(atIndex, sharpIndex);
            return index != -1 ? index + 1 : cursor;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            Editable editable = (Editable) text;
            int len = text.length();
            // A span at or after the cursor ends the token at that span's end, so a finished
            // mention counts as one token.
            YappURLSpan[] spans = editable.getSpans(cursor, len, YappURLSpan.class);
            if (spans.length > 0) {
                return editable.getSpanEnd(spans[0]);
            }
            int i = cursor;
            // Otherwise the token runs over letters and digits; for example, "nike shoes" scanned
            // from 0 ends at 4.
            while (i < len) {
                if (Character.isLetter(text.charAt(i)) || Character.isDigit(text.charAt(i))) {
                    i++;
                } else {
                    return i;
                }
            }
            return i;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();

            // Walks back over trailing spaces before deciding whether to add one.
            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }

            if (i > 0 && text.charAt(i - 1) == ' ') {
                return text;
            } else {
                // For spanned input, the spans are copied onto the padded copy so links survive
                // the added space.
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                            Object.class, sp, 0);
                    return sp;
                } else {
                    return text + " ";
                }
            }
        }
    };

    /**
     * Replaces the default adapter made in init and hands it to the popup; the response listener
     * and span conversion use this adapter.
     */
    public void setTypeAheadAdapter(TypeAheadAdapter adapter) {
        mAdapter = adapter;
        mPopup.setAdapter(mAdapter);
    }
    /**
     * The tokenizer reads this on each edit, so a change affects the next keystroke.
     */
    public void setTypeAheadEnabled(boolean enable) {
        mIsTypeAheadEnabled = enable;
    }
    public void setBrandTypeAheadEnabled(boolean enable) {
        // Appends "@" to the text only when brand type-ahead is turned on.
        if (enable && !mIsBrandTypeAheadEnabled) {
            getText().append("@");
        }
        mIsBrandTypeAheadEnabled = enable;
    }
    public void setMissionTypeAheadEnabled(boolean enable) {
        mIsMissionTypeAheadEnabled = enable;
    }
    /**
     * All three constructors call init after the superclass setup; text set by the superclass
     * constructor is not seen by the watcher, which init attaches later.
     */
    public TypeAheadEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TypeAheadEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public TypeAheadEditText(Context context) {
        super(context);
        init();
    }

    /**
     * Builds the suggestion popup, the mood popup and the default adapter, then attaches the
     * watcher; the popup reports clicks to onItemClick.
     */
    @SuppressWarnings("deprecation")
    private void init() {
        mPopup = new ListPopupWindow(getContext());
        mPopup.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.abc_menu_dropdown_panel_holo_light));
        mPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mPopup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
        mPopup.setForceIgnoreOutsideTouch(true);
        mPopup.setOnItemClickListener(this);
        mDpMargin = ViewUtils.toPixels(4.0f, getContext());
        mMoodPopup = new MoodPopupWindow(getContext());
        mMoodPopup.setOnMoodSelectListener(this);
        setFocusable(true);
        addTextChangedListener(mWatcher);
        mAdapter = new TypeAheadAdapter(getContext());
        mPopup.setAdapter(mAdapter);
        mEmojiPadding = ViewUtils.toPixels(EMOJI_PADDING, getContext());
    }

    /**
     * Decides from the token before the cursor whether to request suggestions, turn a finished
     * token into a span, or close the list.
     */
    protected void doAfterTextChanged() {
        Editable editable = getText();
        int end = getSelectionEnd();
        // getSelectionEnd is -1 when there is no selection, and then nothing is done.
        if (end >= 0) {
            int start = mTokenizer.findTokenStart(editable, end);
            if (canQueryWebService(editable, start, end)) {
                // The character at start - 1 is the trigger, which picks '#' or '@' results.
                boolean missionTypeAhead = editable.charAt(start - 1) == '#';
                performWebServiceCall(missionTypeAhead, editable.subSequence(start, end));
            } else if (canInsertSpanned(editable, start, end)) {
                Object span = null;
                // In this branch the last typed character ended the token, so the token text stops
                // one before the cursor. For example, "@nike " with the cursor at 6 gives start 1,
                // endIndex 5 and typed "nike".
                int endIndex = getSelectionEnd()-1;
                CharSequence typed = editable.subSequence(start,endIndex);
                // An exact, case-insensitive match with the first suggestion takes that
                // suggestion's span. Otherwise an '@' token gets a black brand span with id 0, and
                // an unmatched '#' token stays plain text.
                if(mAdapter.getCount() > 0 && mAdapter.getItem(0).name.equalsIgnoreCase(typed.toString())) {
                    span = mAdapter.convertToSpan(0);
                } else if (editable.charAt(start - 1) == '@') {
                    span = new BrandURLSpan("zalberen://brand/0");
                    ((BrandURLSpan) span).mColor = getContext().getResources().getColor(
                            R.color.zalberen_black);
                }
                if (span != null) {
                    // The span also covers the trigger character, here 0..5 for "@nike".
                    editable.setSpan(span, start - 1, endIndex,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    dismissDropDown();
                    if (span instanceof BrandURLSpan) {
                        CharSequence text = editable.subSequence(start - 1, endIndex);
                        // Brand spans open the mood popup, and the current length is stored so
                        // that later typing can close it.
                        mMoodPopup.show(this, (Spanned) text, mIsAbove);
                        mLastMoodTextCount = editable.length();
                    }
                }
            } else {
                dismissDropDown();
            }
        }
    }

    /**
     * Applies the removals recorded by checkBeforeAfterText: each span goes with its whole text,
     * so a single backspace into a mention deletes the whole mention.
     */
    protected void doAfterSpanCheck() {
        // The deletions fire the watcher again; the flag keeps those nested calls from recording
        // or querying.
        mBlockCompletion = true;
        Iterator<YappURLSpan> it = mSpansToRemove.iterator();
        Editable s = getText();
        while (it.hasNext()) {
            YappURLSpan span = it.next();
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            s.delete(start, end);
            if (mListener != null) {
                mListener.onSpanRemoved(span);
            }
            mMoodPopup.onSpanRemoved(span);
        }

        if (mSpansToRemove.size() > 0) {
            dismissDropDown();
        }

        mSpansToRemove.clear();
        mBlockCompletion = false;
    }

    /**
     * Runs before an edit is applied: start, count and after are the watcher's values, and the
     * selection still describes the old text. A span is marked when the edited range falls within
     * its bounds, when either end of the selection is strictly inside it, or when the selection
     * encloses it. For example, with a span at [3,8), deleting the character at 7 gives start 7,
     * count 1, after 0, and 7 >= 3 with 8 <= 8 marks the span, while typing at 8 marks nothing.
     */
    protected void checkBeforeAfterText(int start, int count, int after) {
        Editable e = getText();
        int startOfSelection = getSelectionStart();
        int endOfSelection = getSelectionEnd();
        YappURLSpan[] spans = e.getSpans(0, e.length(), YappURLSpan.class);
        for (YappURLSpan urlSpan : spans) {
            int spanStart = e.getSpanStart(urlSpan);
            int spanEnd = e.getSpanEnd(urlSpan);

            if (start - after >= spanStart && start + after + count <= spanEnd) { // The
                 // mentioned
                 // span
                 // was
                 // replaced
                mSpansToRemove.add(urlSpan);
            } else if (startOfSelection > spanStart && startOfSelection < spanEnd) {
                mSpansToRemove.add(urlSpan);
            } else if (startOfSelection < spanStart && endOfSelection > spanEnd) {
                mSpansToRemove.add(urlSpan);
            } else if (endOfSelection > spanStart && endOfSelection < spanEnd) {
                mSpansToRemove.add(urlSpan);
            }
        }
    }

    /**
     * showDropDown reads this and passes it to the mood popup; set it before the list is next
     * shown.
     */
    public void setShowDropDownPosition(boolean isAbove) {
        mIsAbove = isAbove;
    }

    protected void performWebServiceCall(boolean missionTypeAhead, CharSequence token) {
        mAdapter.clear();
        dismissDropDown();
        SearchService.getTypeAheadCommunities(
                (missionTypeAhead ? '#' : '@')
                        + token.toString(), listener, listener);
    }

    @SuppressWarnings("deprecation")
    public void showDropDown() {
        // Anchors the list to this view the first time, so it lines up with the editor.
        if (mPopup.getAnchorView() == null) {
            mPopup.setAnchorView(this);
        }

        // Sizing is skipped when the list or the mood popup is already showing; show is still
        // called to refresh the list.
        if (!isPopupShowing()) {
            // INPUT_METHOD_NEEDED keeps the soft keyboard in use while the list is open.
            mPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
            if (mIsAbove) {
                mPopup.setWidth(getWidth());
                int itemHeight = ViewUtils.toPixels(80.0f, getContext());
                int itemCount = mAdapter.getCount();
                int visibleItems = 0;
                int[] locationOnScreen = new int[2];
                getLocationOnScreen(locationOnScreen);
                // Counts how many 80dp rows fit between the top of the screen and the view, minus
                // one but at least one, and caps the list at that many rows. For example, a view
                // top at 500px with 200px rows gives 2 rows.
                visibleItems = Math.max(1, (int) (locationOnScreen[1] * 1.0f / itemHeight) - 1);
                int rows = itemCount > visibleItems ? visibleItems : itemCount;

                // The height is rows times the 80dp row height, and the negative offset lifts the
                // list by the view's height plus its own, so the list's bottom meets the view's
                // top.
                mPopup.setHeight(rows * itemHeight);
                mPopup.setVerticalOffset(-getHeight() - mPopup.getHeight());
            }
        }
        mPopup.show();
    }

    /**
     * True when either the suggestion list or the mood popup is up; back-key handling and item
     * clicks treat both alike.
     */
    public boolean isPopupShowing() {
        return mPopup.isShowing() || mMoodPopup.isShowing();
    }

    /**
     * Shared success and error callback for suggestion requests; results are added to whatever the
     * adapter already holds, which performWebServiceCall has cleared.
     */
    private class RequestListener implements
            Response.Listener<ZalberenResponse<List<TypeAheadAdapter.TypeAheadItem>>>,
            Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Failures are only logged; the list stays closed.
            error.printStackTrace();
        }

        @Override
        public void onResponse(ZalberenResponse<List<TypeAheadAdapter.TypeAheadItem>> response) {
            // A null data list leaves the adapter empty and the list closed.
            if (response.response.data != null) {
                for (TypeAheadAdapter.TypeAheadItem item : response.response.data) {
                    // With brand type-ahead on, only Brand and Category items are listed.
                    if (mIsBrandTypeAheadEnabled) {
                        if (item.type == TypeAheadAdapter.TypeAheadType.Brand
                                || item.type == TypeAheadAdapter.TypeAheadType.Category) {
                            mAdapter.add(item);
                        }
                    } else {
                        mAdapter.add(item);
                    }
                }
                // The list opens only when at least one item passed the filter.
                if (mAdapter.getCount() > 0) {
                    showDropDown();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The replacement runs with completion blocked, so it neither triggers a new query nor
        // marks spans for removal.
        if (isPopupShowing()) {
            mBlockCompletion = true;
            replaceText(mAdapter.getSpanned(position));
            mBlockCompletion = false;
        }
        dismissDropDown();
    }

    protected boolean canQueryWebService(Editable editable, int start, int end) {
        // start is 0 only when the cursor is at 0 with no trigger, so there is no character before
        // it.
        if (start == 0)
            return false;
        YappURLSpan[] spans = editable.getSpans(start, end, YappURLSpan.class);
        if (spans.length > 0) {
            return false;
        }
        return ((end - start) >= getThreshold(editable
                .charAt(start - 1))) && (end <= mTokenizer.findTokenEnd(editable, start));
    }

    /**
     * True when the character just typed ended the token, that is, when the token end found from
     * start equals cursor - 1; it needs a trigger before start.
     */
    protected boolean canInsertSpanned(Editable editable, int start, int end) {
        if (start == 0)
            return false;
        if (end == 0)
            return false;
        // start >= end - 1 means only the ending character, or nothing, follows the trigger; for
        // example, "@ " has start 1 and end 2.
        if (start >= end - 1)
            return false;

        YappURLSpan[] spans = editable.getSpans(start, end, YappURLSpan.class);
        if (spans.length > 0) {
            return false;
        }
        return (end - 1) == mTokenizer.findTokenEnd(editable, start)
                || (end - 1) == mTokenizer.findTokenEnd(editable, start);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both popups are closed and the pending request is cancelled before detaching, since both
        // popups are shown against this view.
        dismissDropDown();
        mMoodPopup.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Characters other than '@' and '#' fall back to DEFAULT_THRESHOLD.
     */
    private int getThreshold(char tokenStartType) {
        int threshold = DEFAULT_THRESHOLD;
        switch (tokenStartType) {
            case '@':
                threshold = AT_CHAR_THRESHOLD;
                break;
            case '#':
                if (mIsMissionTypeAheadEnabled) {
                    threshold = HASH_CHAR_THRESHOLD;
                } else {
                    // Integer.MAX_VALUE means a '#' token can never reach the threshold, so no '#'
                    // query is sent.
                    threshold = Integer.MAX_VALUE;
                }
                break;
        }
        return threshold;
    }

    /**
     * Closes only the suggestion list, not the mood popup, and cancels the pending suggestion
     * request.
     */
    public void dismissDropDown() {
        mPopup.dismiss();
        SearchService.cancelTypeAheadRequest();
    }

    /**
     * Back closes open popups before the keyboard or activity sees it: the down press is tracked
     * and consumed, and a tracked, uncanceled up press dismisses both popups. A list marked always
     * visible is left to the default handling.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isPopupShowing() && !mPopup.isDropDownAlwaysVisible()) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null) {
                        state.startTracking(event, this);
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null) {
                        state.handleUpEvent(event);
                    }
                    if (event.isTracking() && !event.isCanceled()) {
                        dismissDropDown();
                        mMoodPopup.dismiss();
                        return true;
                    }
                }
            }
            return super.onKeyPreIme(keyCode, event);
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }

    protected void replaceText(CharSequence text) {
        clearComposingText();

        // If the given text holds a brand span, the mood popup is shown for it

        int end = getSelectionEnd();
        int start = mTokenizer.findTokenStart(getText(), end);
        Editable editable = getText();
        String original = TextUtils.substring(editable, start, end);
        // Records the typed token with QwertyKeyListener as the original text of this replacement.
        QwertyKeyListener.markAsReplaced(editable, start, end, original);
        editable.replace(start - 1, end, text);
        // text must be Spanned, or the cast fails.
        Spanned spanned = (Spanned) text;
        if (needToShowMoodPopup(spanned)) {
            mMoodPopup.show(this, spanned, mIsAbove);
            mLastMoodTextCount = editable.length();
        }
    }

    /**
     * Returns whether the text holds exactly one brand span, in which case
     * the mood popup should be shown for it.
     */
    private static boolean needToShowMoodPopup(Spanned text) {
        // isBrand decides among the BrandURLSpans found; for example, a text holding two brand
        // spans shows no popup.
        BrandURLSpan[] spans = text.getSpans(0, text.length(), BrandURLSpan.class);
        if (spans != null && spans.length == 1) {
            return spans[0].isBrand();
        }
        return false;
    }

    /**
     * Keeps the cursor and selection before the location line: a start past the location moves to
     * it, and an end past it is cut to it. For example, with the location at 20, a selection of
     * 25..25 becomes 20..20. setSelection calls back here with in-range values, which then reach
     * super.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        LocationURLSpan locationSpan = getLocationSpan();
        int locationIndex = -1;
        if (locationSpan != null) {
            locationIndex = getText().getSpanStart(locationSpan);
        }
        if ((locationIndex != -1)
                && (selEnd > locationIndex || selStart > locationIndex)) {
            // restrict the selection to the text before the location
            if (selStart > locationIndex) {
                selStart = locationIndex;
            }
            if (selEnd <= locationIndex) {
                locationIndex = selEnd;
            }
            setSelection(selStart, locationIndex);
        } else {
            super.onSelectionChanged(selStart, selEnd);
        }
    }

    /**
     * Only the first location span is used; null when there is none.
     */
    private LocationURLSpan getLocationSpan() {
        Editable editable = getText();
        LocationURLSpan[] locationSpan = editable.getSpans(0, editable.length(),
                LocationURLSpan.class);
        if (locationSpan.length == 0) {
            return null;
        }
        return locationSpan[0];
    }

    /**
     * Reconciles the single location line with the given location: null removes it, a new location
     * is appended, and a different id replaces it, while the same id leaves the text alone.
     */
    public void setLocation(PostLocation location) {
        LocationURLSpan locationSpan = getLocationSpan();
        if (locationSpan != null && location == null) {
            deleteLocationSpan(locationSpan);
        } else if (locationSpan == null && location != null) {
            appendLocation(location);
        } else if (locationSpan != null && location != null) {
            // compare ids
            if (!locationSpan.uri.getLastPathSegment().equals(
                    location.locationId)) {
                // The stored id is the last path segment of the URI that appendLocation wrote.
                deleteLocationSpan(locationSpan);
                appendLocation(location);
            }
        }
    }

    /**
     * The span's text is deleted under the completion block, so the watcher does not treat the
     * deletion as a mention edit.
     */
    private void deleteLocationSpan(LocationURLSpan locationSpan) {
        if (locationSpan != null) {
            mBlockCompletion = true;
            Editable editable = getText();
            int locationStartIndex = editable.getSpanStart(locationSpan);
            int locationEndIndex = editable.getSpanEnd(locationSpan);
            editable.delete(locationStartIndex, locationEndIndex);
            mBlockCompletion = false;
        }
    }

    /**
     * Builds a line of a newline, "At " and the name, fully covered by a location span, and
     * appends it at the end of the text.
     */
    private void appendLocation(PostLocation location) {
        SpannableStringBuilder locationText = new SpannableStringBuilder();
        locationText.append("\nAt " + location.locationName);
        LocationURLSpan locationSpan = new LocationURLSpan("zalberen://location/"
                + location.locationId);
        locationText.setSpan(locationSpan, 0,
                locationText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBlockCompletion = true;
        // The cursor position is saved and restored so that appending does not move the cursor
        // past the new line.
        int index = getSelectionEnd();
        getText().append(locationText);
        setSelection(index);
        mBlockCompletion = false;
    }

    /**
     * Returns the text up to where the location span starts, or the whole text when there is no
     * location.
     */
    public Editable getYapEditable() {
        Editable editable = getText();
        LocationURLSpan locationSpan = getLocationSpan();
        if (locationSpan != null) {
            int locationStartIndex = editable.getSpanStart(locationSpan);
            editable = (Editable) editable.subSequence(0, locationStartIndex);
        }
        return editable;
    }
    /**
     * urlSpan must be a BrandURLSpan, or the cast fails. The mood is stored on the span; if the
     * span is still in the text, an object replacement character is inserted right after it and
     * drawn as the emoji.
     */
    @Override
    public void onMoodSelected(YappURLSpan urlSpan, int emojiId) {
        mBlockCompletion = true;
        BrandURLSpan brandSpan = (BrandURLSpan) urlSpan;
        brandSpan.mood = emojiId;
        Editable editable = getText();
        int start = editable.getSpanStart(urlSpan);
        int end = editable.getSpanEnd(urlSpan);

        if (start != -1 && end != -1) {
            String emojiChar = "\uFFFC";

            editable.removeSpan(urlSpan);
            editable.insert(end, emojiChar);

            Drawable emoji = TagParser.getEmoji(getResources(), emojiId);

            // The emoji size is the line height less the padding; for example, 57px lines and 6px
            // padding give a 51px square.
            int lineHeight = getLineHeight() - mEmojiPadding;

            emoji.setBounds(0, 0, lineHeight, lineHeight);

            // Add emoji span so we can insert emoji at given place
            getText().setSpan(new EmojiImageSpan(emojiId, emoji), end, end + emojiChar.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Re-attach the URL span so it covers the emoji too
            editable.setSpan(urlSpan, start, end + emojiChar.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // With brand type-ahead on, a new '@' is appended to start the next mention.
            if (mIsBrandTypeAheadEnabled) {
                editable.append("@");
            }
        }
        mBlockCompletion = false;
    }

    /**
     * doAfterSpanCheck reports each removed span through onSpanRemoved on mListener.
     */
    public interface OnYappSpanChangeListener {
        public void onSpanAdded(YappURLSpan added);

        public void onSpanRemoved(YappURLSpan removed);
    }

}
