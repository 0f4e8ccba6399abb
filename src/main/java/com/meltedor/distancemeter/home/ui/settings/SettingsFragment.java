/*
 * Inflates the preference hierarchy from R.xml.root_preferences and installs it, or one nested
 * screen selected by rootKey, on the fragment's preference manager. It first sets noCommit while
 * inflating and passes the manager to the result's j, then applies any pending editor once before
 * clearing noCommit. If the chosen screen differs from the installed one, it calls m on the old
 * screen and stores the new one. After initialisation it also queues handler message 1 once.
 */
package com.meltedor.distancemeter.home.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Handler;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.meltedor.distancemeter.R;

import prefs.BasePreferenceFragment;
import prefs.PreferenceNames;
import prefs.PreferenceXmlInflater;

public class SettingsFragment extends BasePreferenceFragment {


    /**
     * Requires preferenceManager, which is set by the superclass's onCreate; otherwise it throws
     * RuntimeException.
     */
    @Override
    public final void inflatePreferences(String rootKey) {

        PreferenceNames preferenceManager = this.preferenceManager;

        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        Context context = requireContext();
        // Stays true through inflation and the j call, and is cleared only after the editor is
        // applied.
        preferenceManager.noCommit = true;
        PreferenceXmlInflater inflater = new PreferenceXmlInflater(context, preferenceManager);

        XmlResourceParser parser = context.getResources().getXml(R.xml.root_preferences);
        PreferenceGroup rootPreferences;
        try {
            rootPreferences = inflater.inflate(parser);
        } finally {
            // The parser is closed even when inflate throws.
            parser.close();
        }

        // The cast assumes the root element of root_preferences is a PreferenceScreen.
        PreferenceScreen screen = (PreferenceScreen) rootPreferences;
        Preference preference = screen;
        preference.j(preferenceManager);

        SharedPreferences.Editor editor = preferenceManager.editor;
        if (editor != null) {
            editor.apply();
        }

        preferenceManager.noCommit = false;

        // A null rootKey keeps the whole screen; otherwise the lookup must yield a
        // PreferenceScreen, and a null result also fails the instanceof check and throws.
        if(rootKey != null){
            preference = screen.x(rootKey);
            if (!(preference instanceof PreferenceScreen)) {
                throw new IllegalArgumentException("Preference object with key " + rootKey +
                        " is not a PreferenceScreen");
            }
        }
        PreferenceScreen rootScreen = (PreferenceScreen) preference;

        // Set the PreferenceScreen on the manager
        PreferenceNames manager = this.preferenceManager;
        PreferenceGroup current = manager.preferenceScreen;
        // This is a reference comparison, so reinstalling the same screen changes nothing and
        // queues no message.
        if (rootScreen != current) {
            if (current != null) {
                current.m();
            }
            manager.preferenceScreen = rootScreen;
            if (rootScreen != null) {
                havePrefs = true;
                if (initDone) {
                    // Queue message 1 on the handler unless one is already pending
                    Handler handler = this.handler;
                    // Checking hasMessages keeps at most one message 1 pending, however many times
                    // this runs before it is handled.
                    if (!handler.hasMessages(1)) {
                        handler.obtainMessage(1).sendToTarget();
                    }
                }
            }
        }
    }

}
