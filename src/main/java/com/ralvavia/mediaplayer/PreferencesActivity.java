package com.ralvavia.mediaplayer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavia.mediaplayer.app.App;
import com.ralvavia.mediaplayer.util.DeviceUtil;
import com.ralvavia.mediaplayer.util.MainUtil;
import com.ralvavia.mediaplayer.util.NetworkUtil;

public class PreferencesActivity extends PreferenceActivity {

    private App mApp;

    /**
     * Clears the app's current-activity reference only while it still points at this screen, so an
     * activity that registered itself in the meantime keeps its entry.
     */
    private void clearReferences()
    {
        if ( this.equals(mApp.getCurrentActivity()))
            mApp.setCurrentActivity(null);
    }

    /**
     * Settings are reloaded into the player before the screen closes, so the player works with the
     * edited values; the playlist is requested only when offline mode is off. A player screen that
     * has not run yet does both itself when it starts.
     */
    @Override
    public void onBackPressed() {
        if (mApp.getPlayerActivity() != null)
            mApp.getPlayerActivity().loadSettings();
        super.onBackPressed();

        if (mApp.getPlayerActivity() != null && !mApp.isPrefsAppOfflineMode())
            mApp.getPlayerActivity().getPlayList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new AppPreferencesFragment())
                .commit();


        // Update the app
        mApp                    = (App) getApplication();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * The reference is dropped on pause as well as on destroy, so it is held only while this
     * screen is in the foreground; onResume registers it again.
     */
    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mApp.setCurrentActivity(this);
    }

    /* Preference Fragment *****************************************************************************************/
    public static class AppPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        private App mApp;

        /**
         * Walks groups recursively so every leaf preference gets a summary; groups themselves get
         * none.
         */
        private void initSummary(Preference p)
        {
            if (p instanceof PreferenceGroup)
            {
                PreferenceGroup pGrp = (PreferenceGroup) p;
                for (int i = 0; i < pGrp.getPreferenceCount(); i ++)
                    initSummary(pGrp.getPreference(i));
            } // end if
            else
                updatePrefSummary(p);
        } // end initSummary

        /**
         * Builds the summary line for one preference. A list shows its chosen entry's label, a
         * multi-select list its chosen values and a text field its value. Server address and
         * password are masked. The device name goes into the title, and its summary shows the
         * client id. Any other type keeps the summary it already has.
         */
        private void updatePrefSummary(Preference p)
        {
            CharSequence tmpValue;
            String serverAddress = getString(R.string.prefs_server_address_key);
            String authPassword  = getString(R.string.prefs_server_auth_password_key);
            String deviceName    = getString(R.string.prefs_device_name_key);

            if (p instanceof ListPreference)
            {
                ListPreference listPref = (ListPreference) p;

                tmpValue = listPref.getEntry();
            } // end if
            else if (p instanceof EditTextPreference)
            {
                EditTextPreference editTextPref = (EditTextPreference) p;

                // Returns early so the stored value never reaches the summary of these two keys.
                if (p.getKey().equals(serverAddress) || p.getKey().equals(authPassword))
                {
                    // Hide the server address and password
                    tmpValue      = "******";

                    p.setSummary(tmpValue);

                    return;
                }
                else if (p.getKey().equals(deviceName))
                {
                    p.setTitle(editTextPref.getText());
                    // For a label "X" and client id "42" the summary reads "X: [42]"; with no
                    // device info yet, the unknown-id string is used instead.
                    tmpValue = String.format("%s: [%s]", getString(R.string.global_client_id), (mApp.getDeviceInfo() != null) ? mApp.getDeviceInfo().getClientId() : getString(R.string.global_unknown_client_id));
                }
                else
                    tmpValue     = editTextPref.getText();

            } // end if
            else if (p instanceof MultiSelectListPreference)
            {
                MultiSelectListPreference multiSelectListPref = (MultiSelectListPreference) p;

                tmpValue      = TextUtils.join(", ", multiSelectListPref.getValues());
            } // end if
            else
                return;

            p.setSummary(tmpValue);
        } // end updatePrefSummary

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preferences);

            // Get the app object
            mApp = (App) getActivity().getApplication();

            initSummary(getPreferenceScreen());
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * The listener is attached only between onResume and onPause, so changes made while this
         * screen is paused do not refresh summaries or reach App through here.
         */
        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        } // end onPause

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        } // end onResume

        /**
         * Mirrors each changed preference into App and refreshes its summary; keys not matched
         * below only get the summary refresh.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
        {
            Preference connectionPref = findPreference(key);

            // Update the Settings
            updatePrefSummary(findPreference(key));

            if (key.equals(getString(R.string.prefs_server_address_key)))
            {
                // Runs after updatePrefSummary, so this replaces the masked summary with the
                // stored address.
                connectionPref.setSummary(sharedPreferences.getString(key, ""));

                mApp.setPrefsServerAddress(sharedPreferences.getString(key, ""));

                // Connection state is re-evaluated after every address or port change, so it
                // always reflects the latest pair.
                NetworkUtil.setConnectedToServer(mApp);

                Log.d(App.TAG, String.format("connectedToServer: %s", mApp.isConnectedToServer()));
            }
            else if (key.equals(getString(R.string.prefs_server_port_key)))
            {
                // The port is stored as text and converted to int here. A cleared or non-numeric
                // entry is replaced by the default; setText fires this listener once more with it.
                try {
                    mApp.setPrefsServerPort(Integer.parseInt(sharedPreferences.getString(key, "")));
                } catch (NumberFormatException e) {
                    ((EditTextPreference) connectionPref).setText(getString(R.string.prefs_server_port_default_value));
                    return;
                }

                NetworkUtil.setConnectedToServer(mApp);

                Log.d(App.TAG, String.format("connectedToServer: %s", mApp.isConnectedToServer()));
            }
            else if (key.equals(getString(R.string.prefs_okhttp_client_timeout_key)) || key.equals(getString(R.string.prefs_delete_unused_tracks_older_than_days_key)))
            {
                // loadSettings reads these as numbers, so a cleared or non-numeric entry is replaced
                // by the default.
                try {
                    Integer.parseInt(sharedPreferences.getString(key, ""));
                } catch (NumberFormatException e) {
                    ((EditTextPreference) connectionPref).setText(getString(key.equals(getString(R.string.prefs_okhttp_client_timeout_key)) ?
                            R.string.prefs_okhttp_client_timeout_default_value : R.string.prefs_delete_unused_tracks_older_than_days_default_value));
                }
            }
            else if (key.equals(getString(R.string.prefs_activity_period1_enabled_key)))
            {
                CheckBoxPreference chkBoxPref2 = (CheckBoxPreference) findPreference(getString(R.string.prefs_activity_period2_enabled_key));
                CheckBoxPreference chkBoxPref3 = (CheckBoxPreference) findPreference(getString(R.string.prefs_activity_period3_enabled_key));

                chkBoxPref2.setChecked(false);
                chkBoxPref3.setChecked(false);
            } // end if
            else if (key.equals(getString(R.string.prefs_activity_period2_enabled_key)))
            {
                CheckBoxPreference chkBoxPref3 = (CheckBoxPreference) findPreference(getString(R.string.prefs_activity_period3_enabled_key));

                chkBoxPref3.setChecked(false);
            } // end if
            else if (key.equals(getResources().getString(R.string.prefs_activity_period1_start_key)))
            {
                Log.d(App.TAG, String.format("onSharedPreferenceChanged: Value:[%s]", sharedPreferences.getLong(key, 0)));
            } // end if
            else if (key.equals(getResources().getString(R.string.prefs_device_name_key)))
            {
                String deviceName = sharedPreferences.getString(key, "");

                // An empty name is replaced by a name derived from the client id. setText writes
                // it back and fires this listener once more, this time with a non-empty value.
                if ((deviceName == null) || (deviceName.equals("")))
                    deviceName = MainUtil.getDeviceFriendlyName(getActivity(), DeviceUtil.getDeviceId(getActivity()));

                EditTextPreference editTextPref = (EditTextPreference) findPreference(getString(R.string.prefs_device_name_key));

                editTextPref.setText(deviceName);

                // The device info may not be loaded yet (see updatePrefSummary).
                if (mApp.getDeviceInfo() != null)
                    mApp.getDeviceInfo().setName(deviceName);

            } // end if
            else if (key.equals(getResources().getString(R.string.prefs_device_description_key)))
            {
                String deviceDescricao = sharedPreferences.getString(key, "");

                if (mApp.getDeviceInfo() != null)
                    mApp.getDeviceInfo().setDescription(deviceDescricao);
            } // end if

        }
    } // end Preferences Fragment
}
