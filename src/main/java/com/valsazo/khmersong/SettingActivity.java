/*
 * Shows the settings screen: a toolbar with an up arrow and one switch, loaded from SettingsPrefs
 * and written back on every change.
 */
package com.valsazo.khmersong;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.valsazo.utils.SettingsPrefs;
import com.valsazo.utils.SongHelper;

/**
 * Settings screen: one switch for the notification preference, stored by SettingsPrefs as soon as
 * it changes.
 */
public class SettingActivity extends AppCompatActivity {

    private SettingsPrefs settingsPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        SongHelper themeHelper = new SongHelper(this);
        // SongHelper applies its layout setting to this window before the toolbar and switch are
        // set up.
        themeHelper.applyRtlLayout(getWindow());

        Toolbar toolbar = findViewById(R.id.toolbar_setting);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar above, so these
        // calls must follow it.
        getSupportActionBar().setTitle(getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        settingsPrefs = new SettingsPrefs(this);
        SwitchCompat notificationSwitch = findViewById(R.id.switch_notification);
        notificationSwitch.setChecked(settingsPrefs.getNotification());
        // Each flip is stored at once, so leaving by Back or the up arrow needs no save step.
        notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> settingsPrefs.setNotification(isChecked));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as Back; the call still goes on to the superclass.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
