/*
 * Declares an Activity subclass with no overrides, so it keeps Activity's default lifecycle
 * behavior.
 */
package com.telrelin.PhotoBook.Free;

import android.app.Activity;

public class ThemeActivity extends Activity {
}
