package com.telrelin.PhotoBook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telrelin.PhotoBook.Free.R;

/**
 * Splash screen: just an Activity which forwards to the real start.
 */
public class SplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.progress_starting);
		Intent startIntent = ((PhotoBookApplication) getApplication())
				.createIntent(R.string.ACTIVITY_START);
		startActivity(startIntent);
		finish();
	}
}
