/*
 * Lets the user tag brands while creating a yap. The type-ahead field suggests only brands, and on
 * Next the BrandURLSpan spans in its text become brand mentions and category ids in the shared
 * YapCreationState before the superclass handles the step. The keyboard is raised on resume and
 * lowered on pause, so it follows the screen in and out of view.
 */
package com.zalberen.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalberen.R;
import com.zalberen.io.model.BrandMention;
import com.zalberen.ui.activities.YapCreationActivity;
import com.zalberen.ui.view.TypeAheadEditText;
import com.zalberen.util.ViewUtils;
import com.zalberen.util.parser.ui.BrandURLSpan;

import java.util.ArrayList;
import java.util.List;

public class BrandTagFragment extends YapCreationFragment {

    private View mView;
    private TypeAheadEditText mEdittext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.fragment_brand_tag, container, false);
        mEdittext = (TypeAheadEditText) mView.findViewById(R.id.brand_typeahead);
        mEdittext.setMissionTypeAheadEnabled(false);
        mEdittext.setBrandTypeAheadEnabled(true);
        return mView;
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewUtils.hideKeyboard(mEdittext);
    }

    @Override
    public void onResume() {
        super.onResume();
        mEdittext.requestFocus();
        ViewUtils.showKeyboard(mEdittext);
    }

    @Override
    public void onHandleNextEvent()
    {
		Editable editable = mEdittext.getText();
        BrandURLSpan[] spans = editable.getSpans(0, editable.length(), BrandURLSpan.class);
        // Any BrandURLSpan counts here, whether a category or a brand mention; with none, Next is
        // allowed only when a location is already set in the state.
        if (spans.length <= 0 && getYapCreationState().location == null){
            ViewUtils.showDialog(mYapCreationActivity, R.string.brand_tag_error);
        } else {
            YapCreationActivity.YapCreationState state = getYapCreationState();
            // Both lists are cleared before refilling, so pressing Next again replaces the earlier
            // tags instead of adding duplicates.
            state.mentionedBrands.clear();
            state.mentionedBrands.addAll(getMentionBrands(editable));
            state.categoryMentions.clear();
            state.categoryMentions.addAll(getMentionCategories(editable));
            super.onHandleNextEvent();
        }
    }

    /**
     * Mentions come only from spans, so plain text typed without choosing a suggestion is not
     * counted.
     */
    public static List<BrandMention> getMentionBrands(final Editable editable) {

        final List<BrandMention> mentionBrands = new ArrayList<BrandMention>();
        final BrandURLSpan[] spans = editable.getSpans(0, editable.length(), BrandURLSpan.class);
        for (int i = 0; i < spans.length; i++) {
            if (spans[i].isBrandMention()) {
                final BrandMention mention = new BrandMention();
                mention.brandId = spans[i].getItemId();
                mention.mood = spans[i].mood;
                // Skip the leading marker and, when a mood is set, the trailing mood character
                final int start = editable.getSpanStart(spans[i]) + 1;
                // Example: a span from 10 to 16 with a mood set yields the name between 11 and 15;
                // with mood -1 it yields the name between 11 and 16.
                final int end = editable.getSpanEnd(spans[i]) - (spans[i].mood != -1 ? 1 : 0);
                mention.brandName = editable.subSequence(start, end).toString();
                mentionBrands.add(mention);
            }
        }
        return mentionBrands;
    }

    public static List<Long> getMentionCategories(final Editable editable) {

        final List<Long> categoryIds = new ArrayList<Long>();
        final BrandURLSpan[] spans = editable.getSpans(0, editable.length(), BrandURLSpan.class);
        for (int i = 0; i < spans.length; i++) {
            // Only category spans contribute here, each adding its item id.
            if (spans[i].isCategory()) {
                categoryIds.add(spans[i].getItemId());
            }
        }
        return categoryIds;
    }
}
