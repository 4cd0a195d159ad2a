/*
 * Shows the wallpaper preference screen, filling its entries from R.xml.wallpaper_preferences
 * after the base PreferenceActivity setup.
 */
package com.telrelin.PhotoBook;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.telrelin.PhotoBook.Free.R;

public class WallpaperSettings extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.wallpaper_preferences);
	}
}
