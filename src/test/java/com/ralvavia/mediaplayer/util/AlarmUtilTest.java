/*
 * Checks AlarmUtil.createPreferencesReminders against the shadow AlarmManager: which alarms the
 * activity periods and scheduled time set or cancel, and whether it answers true for the current
 * moment. Each enabled period sets a start and a stop alarm, and the schedule sets one.
 */
package com.ralvavia.mediaplayer.util;

import android.app.AlarmManager;

import com.ralvavia.mediaplayer.app.App;
import com.ralvavia.mediaplayer.broadcastreceiver.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmUtilTest {

    /**
     * 3,600,000 ms; even 3 * HOUR fits in the int product before it widens to long.
     */
    private static final long HOUR = 60 * 60 * 1000;

    private App app;
    private ShadowAlarmManager alarms;
    private long now;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The current time comes from MainUtil rather than the system clock, so periods are built
        // around the same value the code under test reads.
        now = MainUtil.getCurrentTimeIn1970().getTime();
    }

    /**
     * The result is what the tests treat as "start the player now".
     */
    private boolean remindersForPeriod1(long start, long stop) {
        app.setPrefsActivityPeriod1Enabled(true);
        app.setPrefsActivityPeriod1Start(start);
        app.setPrefsActivityPeriod1Stop(stop);
        return AlarmUtil.createPreferencesReminders(app, AlarmReceiver.class, app, false, false);
    }

    @Test
    public void noPeriodEnabledSetsNoAlarmAndStartsThePlayer() {
        // With nothing enabled the answer is true and no alarm is set.
        assertTrue(AlarmUtil.createPreferencesReminders(app, AlarmReceiver.class, app, false, false));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void playerStartsOnlyInsideAnEnabledPeriod() {
        // A period from an hour ago to an hour ahead contains now; one starting an hour ahead does
        // not.
        assertTrue(remindersForPeriod1(now - HOUR, now + HOUR));
        assertFalse(remindersForPeriod1(now + HOUR, now + 2 * HOUR));

        app.setPrefsActivityPeriod1Enabled(false);
        app.setPrefsActivityPeriod2Enabled(true);
        app.setPrefsActivityPeriod2Start(now + HOUR);
        app.setPrefsActivityPeriod2Stop(now + 2 * HOUR);
        // Period 2 on its own is handled the same way as period 1.
        assertFalse(AlarmUtil.createPreferencesReminders(app, AlarmReceiver.class, app, false, false));
    }

    @Test
    public void disabledPeriodLosesItsAlarms() {
        remindersForPeriod1(now + HOUR, now + 2 * HOUR);
        // One enabled period gives two alarms, one at its start and one at its stop.
        assertEquals(2, alarms.getScheduledAlarms().size());
        app.setPrefsActivityPeriod1Enabled(false);
        AlarmUtil.createPreferencesReminders(app, AlarmReceiver.class, app, false, false);
        // Running it again after disabling the period cancels both alarms.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void periodsAndScheduleSetAlarmsAtTheirTimeOfDay() {
        app.setPrefsScheduleTimeEnabled(true);
        app.setPrefsScheduleTime(now + 3 * HOUR);
        app.setPrefsActivityPeriod2Enabled(true);
        remindersForPeriod1(now + HOUR, now + 2 * HOUR);

        // Five alarms: one for the schedule, two for period 1, and two for period 2 at whatever
        // times it has stored.
        assertEquals(5, alarms.getScheduledAlarms().size());
        Calendar expected = Calendar.getInstance();
        expected.setTimeInMillis(now + 3 * HOUR);
        Calendar scheduled = Calendar.getInstance();
        // The schedule alarm is found by the reminderType extra of the intent in its
        // PendingIntent.
        scheduled.setTimeInMillis(alarms.getScheduledAlarms().stream()
                .filter(alarm -> "SCHEDULE_TIME".equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("reminderType")))
                .findFirst().get().getTriggerAtMs());
        assertEquals(expected.get(Calendar.HOUR_OF_DAY), scheduled.get(Calendar.HOUR_OF_DAY));
        assertEquals(expected.get(Calendar.MINUTE), scheduled.get(Calendar.MINUTE));
        // Only hour and minute must match, and the trigger must lie in the future, so the time of
        // day is moved to a coming date.
        assertTrue(scheduled.getTimeInMillis() > System.currentTimeMillis());
    }
}
