/*
 * Turns a raw string holding epoch milliseconds in parentheses into a localized elapsed-time label
 * or a localized date; both methods extract the number with the same pattern and return null for
 * null input or when nothing matches.
 */
package com.zalberen.util;

import android.content.Context;

import com.zalberen.R;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is responsible for calculation for DateTime
 *
 */
public class DateTimeUtils
{

    public static String elapsedTimeString(String rawString, Context context)
    {
        // The lookbehind and lookahead keep the parentheses out of the match, so "a(1500)b" yields
        // "1500"; only the first such group is used.
        Pattern pattern = Pattern.compile("(?<=\\()[a-zA-Z0-9]*(?=\\))");

        if (rawString != null)
        {
            Matcher matcher = pattern.matcher(rawString);

            if (matcher.find())
            {
                String valueStr = rawString.substring(matcher.start(), matcher.end());
                long time = Long.parseLong(valueStr);
                long elapsedTime = System.currentTimeMillis() - time;
                // Whole hours, truncated: 5,400,000 ms gives 1 and the hour format; 150,000 ms
                // gives 0 and falls through to minutes, here 2.
                int hours = (int) (elapsedTime / (1000 * 60 * 60));
                if (hours > 0)
                    return String.format(context.getString(R.string.hour_format), hours);
                else
                {
                    int minutes = (int) (elapsedTime / (60 * 1000));
                    return String.format(context.getString(R.string.minute_format), minutes);
                }
            }
        }

        return null;
    }

    public static String getDateTimeString(String rawString, Context context)
    {
        Pattern pattern = Pattern.compile("(?<=\\()[a-zA-Z0-9]*(?=\\))");

        String dateStr = null;

        if (rawString != null)
        {
            Matcher matcher = pattern.matcher(rawString);

            if (matcher.find())
            {
                String valueStr = rawString.substring(matcher.start(), matcher.end());
                long time = Long.parseLong(valueStr);

                Date date = new Date(time);

                // The context's date format prints the date only, without the time of day.
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);

                dateStr = dateFormat.format(date);
            }
        }

        return dateStr;
    }
}
