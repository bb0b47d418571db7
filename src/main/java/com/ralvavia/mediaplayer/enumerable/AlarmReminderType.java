package com.ralvavia.mediaplayer.enumerable;

/**
 * AlarmReminder Type enum.
 */
public enum AlarmReminderType {
    /**
     * Constant names are only shown here, so renaming or reordering them changes any stored name
     * or ordinal that refers to them.
     */
    TEST_REMINDER,                  // Test once only
    SCHEDULE_TIME,                  // Alarm Scheduler time monitor
    /**
     * Each activity period has a matching START and STOP pair, numbered 1 to 3.
     */
    ACTIVITY_PERIOD_1_START,        // Device 1st Time Activity Period restart trigger
    ACTIVITY_PERIOD_1_STOP,         // Device 1st Time Activity Period stop trigger
    ACTIVITY_PERIOD_2_START,        // Device 2nd Time Activity Period restart trigger
    ACTIVITY_PERIOD_2_STOP,         // Device 2nd Time Activity Period stop trigger
    ACTIVITY_PERIOD_3_START,        // Device 3rd Time Activity Period restart trigger
    ACTIVITY_PERIOD_3_STOP,         // Device 3rd Time Activity Period stop trigger
}
