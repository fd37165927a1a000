package com.zalberen.util;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class is responsible for displaying a date picker
 *
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener
{
    private Calendar calendar;

    private String defaultDate;

    /**
     * Listener and default date are plain fields that are not kept in arguments, so they are lost
     * if the fragment is recreated; a fragment listener is found again as the target fragment.
     */
    public static DatePickerFragment newInstance()
    {
        return new DatePickerFragment();
    }

    public void setDefaultDate(String date)
    {
        defaultDate = date;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int year;
        int month;
        int day;

        if (defaultDate == null)
        {
            // "GTM" is not a recognized zone ID, so TimeZone falls back to GMT; the picker
            // therefore opens at today's date in GMT, thirteen years back.
            calendar = Calendar.getInstance(TimeZone.getTimeZone("GTM"));
            year = calendar.get(Calendar.YEAR) - 13;
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        else
        {
            // Expects "yyyy-MM-dd", for example "1990-07-15" gives year 1990, month index 6 and
            // day 15. Fewer than three parts, or non-numeric parts, throw when the dialog is
            // created.
            String[] date = defaultDate.split("-");
            year = Integer.parseInt(date[0]);
            // Calendar months are zero-based, so the text month is reduced by one.
            month = Integer.parseInt(date[1]) - 1;
            day = Integer.parseInt(date[2]);
        }

        return new ZalberenDatePicker(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
    {
        // A picker recreated by the fragment manager has lost its listener field and reaches a
        // fragment listener through its target fragment. Throws NullPointerException if
        // setListener was never called. The month passed on is zero-based, as the dialog reports it.
        if (listener == null)
        {
            listener = (OnDateSetListener) getTargetFragment();
        }
        listener.onDateSet(year, monthOfYear, dayOfMonth);
    }

    private OnDateSetListener listener;

    class ZalberenDatePicker extends DatePickerDialog
    {
        
        /**
         * These caps are computed once, when the dialog is built, so the upper limit is the date
         * thirteen years before the dialog opened.
         */
        public Calendar calNow = new GregorianCalendar(TimeZone.getTimeZone("GTM"));

        private int maxYear = calNow.get(Calendar.YEAR) - 13;

        private int maxMonth = calNow.get(Calendar.MONTH);

        private int maxDay = calNow.get(Calendar.DAY_OF_MONTH);

        public ZalberenDatePicker(Context context,
                DatePickerDialog.OnDateSetListener callBack, int year,
                int monthOfYear, int dayOfMonth)
        {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        @Override
        public void onDateChanged(DatePicker view, int year, int month, int day)
        {
            if(year > maxYear)
                view.updateDate(maxYear, maxMonth, maxDay);
            if(month > maxMonth && year == maxYear)
                view.updateDate(maxYear, maxMonth, maxDay);
            if(day > maxDay && year == maxYear && month == maxMonth)
                view.updateDate(maxYear, maxMonth, maxDay);
        }
    }

    public interface OnDateSetListener
    {
        /**
         * This method is called when a date is set by the date picker dialog
         * 
         * @param year - the selected year
         * 
         * @param month - the selected month
         * 
         * @param day - the selected day
         */
        public void onDateSet(int year, int month, int day);
    }

    public void setListener(OnDateSetListener listener)
    {
        this.listener = listener;
        // The fragment manager keeps the target fragment when it recreates the picker.
        if (listener instanceof Fragment)
        {
            setTargetFragment((Fragment) listener, 0);
        }
    }
}
