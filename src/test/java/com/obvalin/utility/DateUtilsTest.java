/*
 * Checks the date helpers the app uses for server dates and week navigation, plus the money
 * formats in Utils. @Before fixes the JVM default time zone to Asia/Kolkata, five and a half hours
 * ahead of UTC, so the expected strings hold on any machine. @After puts the machine's own zone
 * back.
 */
package com.obvalin.utility;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateUtilsTest {

    private final DateUtils dates = DateUtils.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private TimeZone deviceZone;

    @Before
    public void onADeviceInIndia() {
        deviceZone = TimeZone.getDefault();
        // Set before every test and undone in restoreZone, so other test classes keep the
        // machine's own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void serverDatesReadBackAsTheyWereWritten() {
        // GregorianCalendar months start at 0, so 1 is February. 2024 is a leap year, which makes
        // the 29th valid.
        Date instant = new GregorianCalendar(2024, 1, 29, 17, 5, 9).getTime();
        String server = dates.getFormattedDate(instant, "yyyy-MM-dd HH:mm:ss");
        assertEquals("2024-02-29 17:05:09", server);
        // Writing and reading back with the server pattern gives the same instant.
        assertEquals(instant, dates.getDate(server, context));
        // the date part of a task's time is the start of that day
        assertEquals(new GregorianCalendar(2024, 1, 29).getTime(), dates.getDate(server.split(" ")[0], context));
        // The time is shown in 12-hour form with English month and AM/PM names: 17:05 becomes
        // 05:05 PM.
        assertEquals("29 Feb, 05:05 PM", dates.parseDateAs(server, "dd MMM, hh:mm aa", Locale.ENGLISH, context));
        // This overload converts a string from one pattern straight to another, with no context.
        assertEquals("17:05", dates.parseDateAs("05:05 PM", "hh:mm aa", "HH:mm"));
        // a time the server did not send stays as it is shown
        assertEquals("N/A", dates.parseDateAs("N/A", "hh:mm aa", Locale.ENGLISH, context));
    }

    @Test
    public void todaysDateStartsWithTheDaySentToTheServer() throws Exception {
        String today = dates.getTodaysDate();
        // getTodaysDate is "yyyy-MM-dd hh:mm aa", and its date part matches today's server-format
        // date.
        assertEquals(dates.getFormattedDate(new Date(), "yyyy-MM-dd"), today.split(" ")[0]);
        // the earnings and payout screens parse it back whole
        new SimpleDateFormat("yyyy-MM-dd hh:mm aa", Locale.ENGLISH).parse(today);
        // Two calls in the same minute give the same string.
        assertEquals(today, dates.getTodaysDate());
    }

    @Test
    public void weeksRunFromMondayAndStepBackAndForth() {
        // a Sunday evening, as today's date gives it
        String monday = dates.getMondayDate("2024-03-03 10:15 PM");
        // 2024-03-03 is a Sunday. Going back six days crosses the leap day: 29 Feb, 28, 27, then
        // 26 Feb, a Monday. The time of day is kept.
        assertEquals("2024-02-26 10:15 PM", monday);
        // getPostSixDate returns only the date: Monday 26 Feb plus six days is Sunday 3 Mar.
        assertEquals("2024-03-03", dates.getPostSixDate(monday));
        // getPostSevenDate keeps the time, and getPreSevenDate undoes it exactly.
        assertEquals("2024-03-04 10:15 PM", dates.getPostSevenDate(monday));
        assertEquals(monday, dates.getPreSevenDate(dates.getPostSevenDate(monday)));
        assertEquals("2024-02-29", dates.getNextDate("2024-02-28"));
        assertEquals("2024", dates.getYearByDate(monday));
        // The month argument starts at 0 here too: 1 is February, with 29 days in 2024 and 28 in
        // 2023.
        assertEquals(29, dates.getAllDatesInMonth(1, 2024).size());
        assertEquals(28, dates.getDaysCount(1, 2023));
    }

    @Test
    public void utcTimesConvertBothWays() {
        // a local time written with the UTC pattern becomes the same instant in UTC
        assertEquals("2024-02-29T12:00:00.000Z", dates.convertToUTC("2024-02-29T17:30:00.000Z"));
        String utc = "2024-02-29T12:00:00.000Z";
        // The offset is given in minutes. 330 is +5:30, so 12:00 UTC becomes 17:30, and -300 is
        // -5:00, giving 07:00.
        assertEquals("2024-02-29 17:30", dates.getFormattedDate(dates.convertTimeIntoTimezone(utc, 330, context), "yyyy-MM-dd HH:mm"));
        assertEquals("2024-02-29 07:00", dates.getFormattedDate(dates.convertTimeIntoTimezone(utc, -300, context), "yyyy-MM-dd HH:mm"));
    }

    /** Each money format keeps its own pattern whichever is asked for first: "#.##" without a context, "0.00" with one. */
    @Test
    public void eachMoneyFormatKeepsItsOwnPatternWhicheverComesFirst() {
        // Asking again with a context after the context-free call shows the "#.##" format did not
        // replace the "0.00" one. 1.5 still prints as 1.50, while 3.0 prints as plain 3.
        assertEquals("1.50", Utils.INSTANCE.getMoneyDecimalFormat(context).format(1.5));
        assertEquals("3", Utils.INSTANCE.getMoneyDecimalFormat().format(3.0));
        assertEquals("1.50", Utils.INSTANCE.getMoneyDecimalFormat(context).format(1.5));
    }
}
