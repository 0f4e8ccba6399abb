/*
 * Shows the preference screen built from root_preferences in an activity whose action bar has an
 * up arrow. onCreate adds SettingsFragment only on a fresh start, because after recreation the
 * fragment manager restores the existing one. The up arrow is routed to onBackPressed, so it
 * behaves like the back button and returns to MainActivity.
 */
package com.meltedor.distancemeter;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.settings, new SettingsFragment());
            transaction.commit();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
            // The action bar is tinted with colorPrimaryDark.
            actionBar.setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.colorPrimaryDark)));
        }
    }
    /**
     * Static and nested, so the fragment manager can recreate it without an instance of the
     * enclosing activity.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(com.meltedor.distancemeter.R.xml.root_preferences, rootKey);
        }
    }
}
