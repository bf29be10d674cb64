package com.obvalin.fragment.picker;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * A time picker dialog in the 12- or 24-hour style asked for. It opens on the given hour and
 * minute, or on the current time when no hour is given, and hands the picked time to the
 * listener.
 */
public class TimePickerFragment extends DialogFragment {

    private TimePickerDialog.OnTimeSetListener listener;
    private int hour = -1;
    private int minute;
    private boolean is24Format;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        boolean preset = hour >= 0;
        return new TimePickerDialog(requireActivity(), listener,
                preset ? hour : now.get(Calendar.HOUR_OF_DAY),
                preset ? minute : now.get(Calendar.MINUTE),
                is24Format);
    }

    public void setListener(TimePickerDialog.OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setIs24Format(boolean is24Format) {
        this.is24Format = is24Format;
    }
}
