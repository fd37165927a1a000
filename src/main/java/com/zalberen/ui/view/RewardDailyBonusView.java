package com.zalberen.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberen.R;
import com.zalberen.io.model.DailyBonus;

/**
 * The daily bonus's five-day cycle in the rewards header: one cell per day with its coins, today's
 * cell selected.
 */
public class RewardDailyBonusView extends LinearLayout {

    public RewardDailyBonusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(DailyBonus bonus) {
        // Rebinding replaces the cells instead of adding five more.
        removeAllViews();
        for (int day = 1; day <= 5; day++) {
            TextView cell = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.daily_bonus_day, this, false);
            cell.setText(getResources().getString(R.string.daily_bonus_day, day, bonus.getAwardForDay(day)));
            // Days run 1 to 5. A bonus.Day outside that range leaves no cell selected.
            cell.setSelected(day == bonus.Day);
            addView(cell);
        }
    }
}
