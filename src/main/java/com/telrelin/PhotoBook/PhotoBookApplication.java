/*
 * Application base class that maps request codes, which are string resource ids, to intents for
 * editor and picker activities, swaps the abstract ColorPicker for BasicColorPicker when resolving
 * a class, installs the error reporter at start and clears the image cache when memory runs low.
 */
package com.telrelin.PhotoBook;

import android.app.Application;
import android.content.Intent;

import com.telrelin.PhotoBook.Free.R;

public abstract class PhotoBookApplication extends Application {
	protected Intent createIntent(int requestCode) {
		Intent intent;
		switch (requestCode) {
			case R.string.ACTIVITY_EDIT_BORDER:
				intent = new Intent(this, BorderEditor.class);
				break;
			case R.string.ACTIVITY_EDIT_GRADIENT:
				intent = new Intent(this, GradientEditor.class);
				break;
			case R.string.ACTIVITY_EDIT_PAGE_SETTINGS:
				intent = new Intent(this, PageSettingsEditor.class);
				break;
			case R.string.ACTIVITY_EDIT_SETTINGS:
				intent = new Intent(this, SettingsEditor.class);
				break;
			case R.string.ACTIVITY_EDIT_TEXT:
				intent = new Intent(this, TextEditor.class);
				break;
			case R.string.ACTIVITY_EXPLORE_ASSETS:
				intent = new Intent(this, AssetExplorer.class);
				break;
			case R.string.ACTIVITY_PICK_COLOR:
				intent = new Intent(this, SolidColorPickerActivity.class);
				break;
			default:
				// Unknown request codes give null, which callers must handle.
				intent = null;
		}
		return intent;
	}

	public static Class resolveActivityClass(Class cls) {
		// Every class other than ColorPicker is returned unchanged.
		return (cls == ColorPicker.class ? BasicColorPicker.class : cls);
	}

	@Override
	public void onCreate() {
		ErrorReporter.install(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		ImageCache.getInstance().clear();
	}
}
