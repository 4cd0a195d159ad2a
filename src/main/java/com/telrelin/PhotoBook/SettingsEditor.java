package com.telrelin.PhotoBook;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; the editors read its preferences when it returns.
 */
public abstract class SettingsEditor extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
