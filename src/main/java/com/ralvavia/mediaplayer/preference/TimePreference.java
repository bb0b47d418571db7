/*
 * Edits a time of day through a TimePicker dialog. Each time the dialog opens, onCreateDialogView
 * builds a new picker and onBindDialogView fills it from mTime. Closing with OK turns the picked
 * hour and minute into the 1970 form and passes it to setTime. setTime stores the value, persists
 * it and redraws the summary.
 */
package com.ralvavia.mediaplayer.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A time of day, stored as the milliseconds of that time on 1 January 1970 in the default time
 * zone (the form MainUtil.getCurrentTimeIn1970 compares with), and shown as its summary.
 */
public class TimePreference extends DialogPreference {

    /**
     * Starts at 0 and stays there until onSetInitialValue sets it.
     */
    private long       mTime;
    private TimePicker mPicker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateDialogView() {
        mPicker = new TimePicker(getContext());
        // Only the picker follows the device's 12- or 24-hour setting; the summary always uses
        // HH:mm.
        mPicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        return mPicker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        Calendar calendar = Calendar.getInstance();
        // Only the hour and minute are read back, so the date part of the stored value plays no
        // part here.
        calendar.setTimeInMillis(mTime);
        mPicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        mPicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel leaves mTime and the stored value as they were.
        if (positiveResult) {
            setTime(toTimeIn1970(mPicker.getCurrentHour(), mPicker.getCurrentMinute()));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default must be a number string; a missing or non-numeric value throws
        // NumberFormatException.
        return Long.parseLong(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, mTime, which is still 0 here, is the fallback if nothing was persisted.
        setTime(restorePersistedValue ? getPersistedLong(mTime) : (Long) defaultValue);
    }

    @Override
    public CharSequence getSummary() {
        // Formatted in the default zone, e.g. 28800000 in a UTC zone shows "08:00".
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(mTime));
    }

    public void setTime(long time) {
        // A change listener that returns false vetoes the change, and then nothing is stored or
        // redrawn.
        if (callChangeListener(time)) {
            mTime = time;
            persistLong(time);
            notifyChanged();
        }
    }

    static long toTimeIn1970(int hour, int minute) {
        try {
            // Parsing "HH:mm" with no date yields that time on 1 January 1970 in the default zone;
            // e.g. hour 8, minute 5 becomes "08:05", which in a UTC zone is 8*3600000 + 5*60000 =
            // 29100000.
            return new SimpleDateFormat("HH:mm", Locale.US).parse(String.format(Locale.US, "%02d:%02d", hour, minute)).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
