package com.telrelin.PhotoBook.Free;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Answers a theme's licence query by broadcasting the received token back
 * together with a licence state.
 */
public class ThemeService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			Double userId = intent.getDoubleExtra(
					"com.telrelin.PhotoBook.Token", 0d);
			int state = 1;
			Intent newIntent = new Intent("com.telrelin.PhotBook.i8374");
			newIntent.putExtra("com.telrelin.PhotoBook.Token", userId);
			newIntent.putExtra("com.telrelin.LicenceState", state);
			sendBroadcast(newIntent);
			stopSelf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
