/*
 * Checks that DatePickerFragment hands its setters' values to the DatePickerDialog it shows: the
 * minimum and maximum dates in milliseconds and the preselected year, month and day. The dialog
 * exists only after the fragment transaction runs, so the main looper is idled before it is read.
 */
package com.obvalin.fragment.picker;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatePickerFragmentTest {

    @Test
    public void thePickerOpensOnTheGivenDateWithinItsLimits() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Calendar min = Calendar.getInstance();
        // Calendar.set keeps the milliseconds from getInstance, so the asserts compare against the
        // same getTimeInMillis values given to the fragment rather than constants.
        min.set(2030, Calendar.MARCH, 10, 0, 0, 0);
        Calendar max = Calendar.getInstance();
        max.set(2030, Calendar.APRIL, 20, 0, 0, 0);

        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setMinDate(min.getTimeInMillis());
        fragment.setMaxDate(max.getTimeInMillis());
        fragment.setYear(2030);
        // Months are zero-based as in Calendar; April 2 lies inside the March 10 to April 20
        // range.
        fragment.setMonth(Calendar.APRIL);
        fragment.setDay(2);
        fragment.show(activity.getSupportFragmentManager(), "date");
        ShadowLooper.idleMainLooper();

        DatePicker picker = ((DatePickerDialog) fragment.getDialog()).getDatePicker();
        assertEquals(min.getTimeInMillis(), picker.getMinDate());
        assertEquals(max.getTimeInMillis(), picker.getMaxDate());
        assertEquals(2030, picker.getYear());
        assertEquals(Calendar.APRIL, picker.getMonth());
        assertEquals(2, picker.getDayOfMonth());
    }
}
