package com.fenratro.cxemnet.ledswitcher;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

/**
 * Edits the default shared preferences that MainActivity reads when it starts again.
 */
public class SettingsActivity extends PreferenceActivity {
    private final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        addPreferencesFromResource(R.xml.preferences);
    }
}
