/*
 * Checks how DateUtils reads the service's "/Date(millis)/" text. It tests the instant, the
 * calendar day in a given time zone, and dates before 1970. Text in any other shape gives 0 or
 * null rather than an exception.
 */
package com.zalberen.io.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TimeZone;

import org.junit.Test;

public class DateUtilsTest {

    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    @Test
    public void serviceDatesGiveTheirInstantAndDay() {
        assertEquals(637459200000L, DateUtils.getUnixTimeFromWebServiceDate("/Date(637459200000)/"));
        // The "+0200" suffix must not shift the instant; only the milliseconds count.
        assertEquals(637459200000L, DateUtils.getUnixTimeFromWebServiceDate("/Date(637459200000+0200)/"));
        assertEquals("1990-03-15", DateUtils.getBirthDate("/Date(637459200000)/", GMT));
        // 23:30 GMT is already the next day in Tokyo.
        assertEquals("1990-03-16", DateUtils.getBirthDate("/Date(637543800000)/", TimeZone.getTimeZone("Asia/Tokyo")));
        // A negative count of milliseconds must parse, which covers birth dates before 1970.
        assertEquals(-299635200000L, DateUtils.getUnixTimeFromWebServiceDate("/Date(-299635200000)/"));
        assertEquals("1960-07-04", DateUtils.getBirthDate("/Date(-299635200000)/", GMT));
    }

    @Test
    public void otherTextIsNoDate() {
        assertEquals(0, DateUtils.getUnixTimeFromWebServiceDate("03/15/1990"));
        assertNull(DateUtils.convertWebServiceDate("03/15/1990"));
        assertNull(DateUtils.formatWebServiceDate("03/15/1990", GMT));
    }
}
