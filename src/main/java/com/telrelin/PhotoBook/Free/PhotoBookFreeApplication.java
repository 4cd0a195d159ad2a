/*
 * Extends the base application for the free edition. addAdView builds an AdView, attaches it to
 * the activity's R.id.main LinearLayout at full width and content height, then starts it through
 * loadAd. createIntent maps three activity ids to free-edition screens and hands any other id to
 * the superclass.
 */
package com.telrelin.PhotoBook.Free;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telrelin.PhotoBook.ErrorReporter;
import com.telrelin.PhotoBook.PhotoBookApplication;
import com.google.ads.AdView;
import com.google.ads.c;
import com.google.ads.f;

public class PhotoBookFreeApplication extends PhotoBookApplication {

	/**
	 * Add an AdView to an activity.
	 */
	static AdView addAdView(Activity activity) {
		AdView adView;
		try {
			adView = new AdView(activity, f.a,
					"YOUR_AD_UNIT_ID"); //$NON-NLS-1$
			final LinearLayout layout = (LinearLayout) activity
					.findViewById(R.id.main);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// When the activity has no R.id.main layout, the view is still returned but is never
			// attached or loaded.
			if (layout != null) {
				layout.addView(adView, p);
				loadAd(adView);
			}
		} catch (Exception ex) {
			// Any exception from construction, lookup or the cast makes the result null, which
			// loadAd ignores.
			adView = null;
		}
		return adView;
	}

	public static void loadAd(AdView adView) {
		if (adView != null) {
			try {
				adView.setVisibility(View.VISIBLE);
				adView.a(new c());
			} catch (Exception exx) {
				// Failures are reported instead of thrown, so callers need no handling.
				ErrorReporter.report(exx);
			}
		}
	}

	/***************************************************************************
	 * Screen Management stuff
	 **************************************************************************/

	@Override
	protected final Intent createIntent(int id) {
		Intent intent;
		switch (id) {
		case R.string.ACTIVITY_START:
			intent = new Intent(this, StartScreenFree.class);
			break;
		case R.string.ACTIVITY_SHOW_HELP:
			intent = new Intent(this, HelpActivityFree.class);
			break;
		case R.string.ACTIVITY_EDIT_PHOTOBOOK:
			intent = new Intent(this, PhotoBookEditorFree.class);
			break;
		default:
			intent = super.createIntent(id);
			break;
		}
		return intent;
	}
}
