/*
 * Drives the settings screen through its PreferenceFragment. It checks that the three
 * activity-period checkboxes depend on each other, that blank fields fall back to defaults, and
 * that values written here are what App reads back.
 */
package com.ralvavia.mediaplayer;

import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PreferencesActivityTest extends PlayerTestBase {

    /**
     * PlayerActivity is launched first, so the app has already run against the test server before
     * the settings screen is built.
     */
    private PreferenceFragment openSettings() {
        launch();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void periodCheckboxesAreChained() {
        PreferenceFragment settings = openSettings();
        // All three periods are checked first, so that unchecking one shows its effect on the
        // others.
        CheckBoxPreference[] periods = new CheckBoxPreference[3];
        int[] keys = {R.string.prefs_activity_period1_enabled_key, R.string.prefs_activity_period2_enabled_key, R.string.prefs_activity_period3_enabled_key};
        for (int i = 0; i < 3; i++) {
            periods[i] = (CheckBoxPreference) settings.findPreference(app.getString(keys[i]));
            periods[i].setChecked(true);
        }
        // Unchecking period 2 keeps period 1 but clears period 3: a period stays on only while the
        // one before it is on.
        periods[1].setChecked(false);
        assertTrue(periods[0].isChecked());
        assertFalse(periods[2].isChecked());

        periods[1].setChecked(true);
        periods[2].setChecked(true);
        // Unchecking the first period clears both later ones, even though they were checked again
        // just before.
        periods[0].setChecked(false);
        assertFalse(periods[1].isChecked() || periods[2].isChecked());
    }

    @Test
    public void deviceNameCanBeEditedBeforeThePlayerHasRun() {
        // PlayerActivity is not launched here, so this covers editing before the player has ever
        // run.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        EditTextPreference deviceName = (EditTextPreference) ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference(app.getString(R.string.prefs_device_name_key));
        deviceName.setText("Lobby");
        assertEquals("Lobby", deviceName.getTitle().toString());
        // A blank name is replaced rather than stored empty.
        deviceName.setText("");
        assertTrue(deviceName.getText().startsWith("Player-"));
        // Back closes the screen.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void editedSettingsReachTheApp() {
        PreferenceFragment settings = openSettings();
        EditTextPreference deviceName = (EditTextPreference) settings.findPreference(app.getString(R.string.prefs_device_name_key));
        deviceName.setText("");
        // A blank name becomes "Player-" plus the first six characters of the client id; an id
        // "abc123def" gives "Player-abc123". App reports the same name.
        assertEquals("Player-" + app.getDeviceInfo().getClientId().substring(0, 6), deviceName.getText());
        assertEquals(deviceName.getText(), app.getDeviceInfo().getName());

        ((EditTextPreference) settings.findPreference(app.getString(R.string.prefs_server_port_key))).setText("1");
        // With port 1 the endpoint keeps host and path and only the port changes, and the app then
        // reports no server connection.
        assertEquals("http://localhost:1/api", app.getPrefsServerEndpoint());
        assertFalse(app.isConnectedToServer());

        EditTextPreference port = (EditTextPreference) settings.findPreference(app.getString(R.string.prefs_server_port_key));
        port.setText("");
        // A blank port falls back to 8080, and the endpoint follows it.
        assertEquals("8080", port.getText());
        assertEquals("http://localhost:8080/api", app.getPrefsServerEndpoint());
        EditTextPreference timeout = (EditTextPreference) settings.findPreference(app.getString(R.string.prefs_okhttp_client_timeout_key));
        timeout.setText("");
        // A blank client timeout falls back to "10000".
        assertEquals("10000", timeout.getText());

        // The summary shows the stored millisecond default as HH:mm in the default time zone.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(Long.parseLong(app.getString(R.string.prefs_activity_period1_start_default_value)))),
                settings.findPreference(app.getString(R.string.prefs_activity_period1_start_key)).getSummary());
    }
}
