/*
 * Schedules and cancels daily alarm broadcasts to a given receiver class, with one pending alarm
 * per reminder type. createPreferencesReminders reads the schedule time and three activity periods
 * from the app's preferences, or builds a short test chain from now. It first clears every
 * reminder with cancelReminder and then sets one through setReminder for each enabled entry.
 * setReminder keeps only the time of day and fires at its next occurrence, today or tomorrow.
 */
package com.ralvavia.mediaplayer.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ralvavia.mediaplayer.app.App;
import com.ralvavia.mediaplayer.enumerable.AlarmReminderType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AlarmUtil {

    /**
     * Base request code: a type's code is this plus its enum ordinal, so ordinal 2 gives 10001,
     * and that code is what lets a later call replace or cancel the alarm.
     */
    private static final int REMINDER_REQUEST_CODE = 9999;

    /**
     * Disables the receiver component before removing alarms, so broadcasts are not delivered to
     * it until setReminder enables it again.
     */
    public static void cancelReminder(Context context, Class<?> cls) {
        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        Intent alarmIntent = new Intent(context, cls);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Each reminder type is cancelled under its own request code, as setReminder sets it; the
        // extra plays no part in the match.
        for (AlarmReminderType reminderType : AlarmReminderType.values()) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (REMINDER_REQUEST_CODE + reminderType.ordinal()), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }

    public static boolean createPreferencesReminders(Context context, Class<?> cls, App app, boolean isTest, boolean debug) {
        final Date currentTime = MainUtil.getCurrentTimeIn1970();
        final long currentMillis = currentTime.getTime();
        // In test mode each time is chained 30 seconds after the one before: period 1 runs from
        // now plus 30 s to plus 60 s, period 2 from plus 90 s to plus 120 s, and period 3 from
        // plus 150 s to plus 180 s.
        final long scheduleTime  = (!isTest) ? app.getPrefsScheduleTime() : currentMillis;
        final long activityPeriod1Start = (!isTest) ? app.getPrefsActivityPeriod1Start() : scheduleTime + 30000;
        final long activityPeriod1Stop = (!isTest) ? app.getPrefsActivityPeriod1Stop() : activityPeriod1Start + 30000;
        final long activityPeriod2Start = (!isTest) ? app.getPrefsActivityPeriod2Start() : activityPeriod1Stop + 30000;
        final long activityPeriod2Stop = (!isTest) ? app.getPrefsActivityPeriod2Stop() : activityPeriod2Start + 30000;
        final long activityPeriod3Start = (!isTest) ? app.getPrefsActivityPeriod3Start() : activityPeriod2Stop + 30000;
        final long activityPeriod3Stop = (!isTest) ? app.getPrefsActivityPeriod3Stop() : activityPeriod3Start + 30000;

        if (debug) {
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Log.d("VideoServiceProject", String.format("debugReminders: scheduleTime: %s", format.format(new Date(scheduleTime))));
            if (app.isPrefsActivityPeriod1Enabled())
                Log.d("VideoServiceProject", String.format("debugReminders: activityPeriod1Start/End: %s, %s, start in %sms",
                        format.format(new Date(activityPeriod1Start)), format.format(new Date(activityPeriod1Stop)), activityPeriod1Start - currentMillis));
            if (app.isPrefsActivityPeriod2Enabled())
                Log.d("VideoServiceProject", String.format("debugReminders: activityPeriod2Start/End: %s, %s, start in %sms",
                        format.format(new Date(activityPeriod2Start)), format.format(new Date(activityPeriod2Stop)), activityPeriod2Start - currentMillis));
            if (app.isPrefsActivityPeriod3Enabled())
                Log.d("VideoServiceProject", String.format("debugReminders: activityPeriod3Start/End: %s, %s, start in %sms",
                        format.format(new Date(activityPeriod3Start)), format.format(new Date(activityPeriod3Stop)), activityPeriod3Start - currentMillis));
        }

        // Every type is cleared first, so a period that has since been disabled loses its old
        // alarm; the enabled ones are set again just below.
        AlarmUtil.cancelReminder(context, cls);
        if (app.isPrefsScheduleTimeEnabled()) {
            AlarmUtil.setReminder(context, cls, AlarmReminderType.SCHEDULE_TIME, scheduleTime);
        }

        boolean shouldStart = false;
        if (app.isPrefsActivityPeriod1Enabled() || isTest) {
            AlarmUtil.setReminder(context, cls, AlarmReminderType.ACTIVITY_PERIOD_1_START, activityPeriod1Start);
            AlarmUtil.setReminder(context, cls, AlarmReminderType.ACTIVITY_PERIOD_1_STOP, activityPeriod1Stop);
            // Once a period contains the current time shouldStart stays true; later periods still
            // get alarms but are not tested again.
            shouldStart = MainUtil.isTimeBetweenTwoTime(new Date(activityPeriod1Start), new Date(activityPeriod1Stop), currentTime, debug);
        }
        if (app.isPrefsActivityPeriod2Enabled() || isTest) {
            AlarmUtil.setReminder(context, cls, AlarmReminderType.ACTIVITY_PERIOD_2_START, activityPeriod2Start);
            AlarmUtil.setReminder(context, cls, AlarmReminderType.ACTIVITY_PERIOD_2_STOP, activityPeriod2Stop);
            if (!shouldStart)
                shouldStart = MainUtil.isTimeBetweenTwoTime(new Date(activityPeriod2Start), new Date(activityPeriod2Stop), currentTime, debug);
        }
        if (app.isPrefsActivityPeriod3Enabled() || isTest) {
            AlarmUtil.setReminder(context, cls, AlarmReminderType.ACTIVITY_PERIOD_3_START, activityPeriod3Start);
            AlarmUtil.setReminder(context, cls, AlarmReminderType.ACTIVITY_PERIOD_3_STOP, activityPeriod3Stop);
            if (!shouldStart)
                shouldStart = MainUtil.isTimeBetweenTwoTime(new Date(activityPeriod3Start), new Date(activityPeriod3Stop), currentTime, debug);
        }

        // With no period enabled this returns true, otherwise it returns true only when the current
        // time falls inside one of the enabled periods.
        return (!(app.isPrefsActivityPeriod1Enabled() || app.isPrefsActivityPeriod2Enabled() || app.isPrefsActivityPeriod3Enabled()) || shouldStart);
    }

    /**
     * Only the listed fields are set, so calSet keeps today's date and the current milliseconds.
     * At 14:00, a time of 09:00:00 falls before now and moves to 09:00 tomorrow, while 18:30:00
     * stays today.
     */
    public static void setReminder(Context context, Class<?> cls, AlarmReminderType reminderType, int hour, int min, int sec) {
        Calendar calNow = Calendar.getInstance();
        Calendar calSet = Calendar.getInstance();

        calSet.set(Calendar.HOUR_OF_DAY, hour);
        calSet.set(Calendar.MINUTE, min);
        calSet.set(Calendar.SECOND, sec);

        if(calSet.before(calNow)) {
            calSet.add(Calendar.DATE, 1); // time already passed today, schedule for the next day
        }

        ComponentName receiver = new ComponentName(context, cls);
        PackageManager pm = context.getPackageManager();
        // Re-enables the receiver that cancelReminder disables, so the broadcast has an enabled
        // component to reach when the alarm fires.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent alarmIntent = new Intent(context, cls);
        // The receiver learns which alarm fired from this extra; because the PendingIntent below
        // uses FLAG_UPDATE_CURRENT, an existing one for the same code takes this new extra rather
        // than keeping the old one.
        alarmIntent.putExtra("reminderType", reminderType.toString());
        // Each reminder type gets its own request code
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (REMINDER_REQUEST_CODE + reminderType.ordinal()), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Setting an alarm through the same PendingIntent replaces any earlier one for that type.
        // Before KitKat plain set is exact, up to Marshmallow setExact is needed, and from
        // Marshmallow setExactAndAllowWhileIdle also lets the alarm fire while the device is idle
        // in Doze.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pendingIntent);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pendingIntent);
            }
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Reads the hour, minute and second of the instant in the default time zone and drops the date
     * and milliseconds, so any day's value for 08:15:30 schedules the next 08:15:30.
     */
    public static void setReminder(Context context, Class<?> cls, AlarmReminderType reminderType, long timeInMillis) {
        Date alarmTime = new Date(timeInMillis);
        Calendar gregCal = GregorianCalendar.getInstance();
        gregCal.setTime(alarmTime);
        int hour = gregCal.get(Calendar.HOUR_OF_DAY);
        int minute = gregCal.get(Calendar.MINUTE);
        int second = gregCal.get(Calendar.SECOND);

        String setTime = String.format(Locale.getDefault(), "%02d:%02d:%02d [%s]:[%s]", hour, minute, second, timeInMillis, new Date(timeInMillis));
        Log.d("VideoServiceProject", String.format("debugReminders: setReminder: %s", setTime));

        setReminder(context, cls, reminderType, hour, minute, second);
    }

    /**
     * Near midnight the offset rolls over: at 23:58:30 with 5 minutes it asks for 00:03:30, which
     * setReminder finds earlier than now today and moves to tomorrow, the intended moment. A
     * negative offset gives a time already passed, which lands a day later.
     */
    public static void testReminder(Context context, Class<?> cls, int minutesFromNow) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, minutesFromNow);
        Log.d("VideoServiceProject", String.format("testReminder at Date: %s : %s", now.getTime().toString(), now.getTimeInMillis()));
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        AlarmUtil.setReminder(context, cls, AlarmReminderType.TEST_REMINDER, hour, minute, second);
    }
}
