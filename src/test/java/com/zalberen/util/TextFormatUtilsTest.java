/*
 * Checks that prettyInt keeps 1000 as it is and, above that, cuts down to K or M units without
 * rounding up.
 */
package com.zalberen.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextFormatUtilsTest {

    @Test
    public void prettyIntShortensPastAThousand() {
        assertEquals("1000", TextFormatUtils.prettyInt(1000));
        assertEquals("120K", TextFormatUtils.prettyInt(120999));
        assertEquals("2M", TextFormatUtils.prettyInt(2500000));
    }
}
