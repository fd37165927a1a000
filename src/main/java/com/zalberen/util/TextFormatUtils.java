package com.zalberen.util;

/**
 * Formatting helpers for text in Zalberen
 *
 */
public class TextFormatUtils
{
    /**
     * This method formats a given number and returns it in a more suitable representation (Ex: 120,000 -> 120K)
     * 
     * @param number - the number to be formatted
     * 
     * @return the formatted string
     */
    public static String prettyInt(int number) {
        int index = -1;
        char[] suffixes = {'K', 'M', 'B', 'T'};
        StringBuffer result = new StringBuffer();

        // Strict greater-than, so exactly 1000 stays "1000", while 1001 becomes "1K". Division
        // truncates: 120,999 gives "120K".
        while (number > 1000) {
            // An int allows at most three divisions, up to "B", so this cap is never reached.
            // Negative numbers are returned unchanged.
            if (index > 3) {
                index = 3;
                break;
            }

            number /= 1000;
            index++;
        }

        result.append(number);
        if (index >= 0) {
            result.append(suffixes[index]);
        }

        return result.toString();
    }
}
