/*
 * Keeps a static registry of the themes found on the device, plus the display density and the
 * app's version code. loadThemes finds every activity answering the theme-activation action,
 * parses each package's theme.xml asset into a Theme and keeps a ResourceHolder for that package's
 * resources; the app's own package becomes the default theme. The getters then combine borders and
 * backgrounds across all loaded themes. Loading and most getters are synchronized on the class,
 * and loading is skipped once sResources is non-empty.
 */
package com.telrelin.PhotoBook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.telrelin.Serialization.XmlSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all themes that have been installed to this device
 */
public class ThemeManager {
	/**
	 * sThemes and sResources are appended together, only after a theme loads, so equal indexes
	 * refer to the same package.
	 */
	private static final List<Theme> sThemes = new ArrayList<Theme>();
	private static final List<ResourceHolder> sResources = new ArrayList<ResourceHolder>();
	private static ResourceHolder sDefaultTheme;
	/**
	 * Display density; stays 0 until loadThemes runs.
	 */
	private static float sScale;
	private static int sVersion;

	private ThemeManager() {
	}
	
	private static void internalLoadThemes(Context context, ExceptionHandler error, PackageManager pm) {
		String thisPackage = context.getPackageName();
		sScale = context.getResources().getDisplayMetrics().density;
		try {
			sVersion = pm.getPackageInfo(thisPackage, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			// If the app's own package info is not found, 1000000 is used as the version that
			// theme version codes are compared against.
			sVersion = 1000000;
		}
		boolean versionConflict = false;
		Intent intent = new Intent("com.telrelin.PhotoBook.ACTIVATE_THEME");
		List<ResolveInfo> lstResolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// A package that fails to load is reported through the handler and skipped, and the loop
		// goes on with the rest.
		for(ResolveInfo info:lstResolveInfo) {
			String packageName = null;
			try {
				packageName = info.activityInfo.packageName;
				
				Context childContext = context.createPackageContext(packageName, 0);
				
				XmlSerializer loader = new XmlSerializer("com.telrelin.PhotoBook");
				ResourceHolder r = new ResourceHolder(childContext.getResources(), packageName);
				loader.addAttributeProvider("resources", r); 
				loader.setInput(childContext.getAssets().open("theme.xml"));
				Theme t =(Theme) loader.load();
				// A theme built for a newer app version is still added; the conflict is reported
				// once, as a dialog, after the loop.
				if (t.getVersionCode() > sVersion) {
					versionConflict = true;
				}
				sThemes.add(t);
				sResources.add(r);
				if (packageName.equals(thisPackage)) {
					sDefaultTheme = r;
				}
			} catch (Exception e) {
				error.onImportantTaskFailed(e, R.string.activity_loading_theme, packageName);
			}
		}
		if (versionConflict) {
			notifyVersionConflict(context);
		}
	}
	
	static synchronized void loadThemes(Context context, ExceptionHandler error) {
		try {
			// Loading runs only while no resources are registered, so later calls do nothing
			// unless every theme failed to load.
			if (sResources.size() <= 0) {
				PackageManager pm = context.getPackageManager();
				internalLoadThemes(context, error, pm);
			}
		} catch (Exception e) {
			error.onEssentialTaskFailed(e, R.string.activity_loading_theme);
		}
	}

	private synchronized static void notifyVersionConflict(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.error_theme_version);
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Concatenates the borders of all themes in discovery order.
	 */
	public synchronized static List<BorderStyle> getBorders() {
		List<BorderStyle> result = new ArrayList<BorderStyle>();
		for (Theme theme: sThemes) {
			List<BorderStyle> bs = theme.getBorders();
			if (result != null) {
				result.addAll(bs);
			}
		}
		return result;
	}
	
	public synchronized static List<BitmapBackground> getBackgrounds() {
		List<BitmapBackground> result = new ArrayList<BitmapBackground>();
		for (Theme theme: sThemes) {
			List<BitmapBackground> bs = theme.getBackgrounds();
			if (result != null) {
				result.addAll(bs);
			}
		}
		return result;
	}

	/**
	 * Get the first border of the first theme that has any borders
	 */
	public static synchronized BorderStyle getDefaultBorderStyle() {
		BorderStyle result = null;
		for (Theme theme: sThemes) {
			List<BorderStyle> bs = theme.getBorders();
			if (bs == null || bs.isEmpty()) {
				continue;
			} else {
				// get first border
				result = bs.get(0);
				break;
			}
		}
		return result;
	}

	/**
	 * Get the resource holder of the default theme of this app
	 */
	public synchronized static ResourceHolder getDefaultTheme() {
		return sDefaultTheme;
	}

	/**
	 * Get all Resource holder to load/save frames 
	 * 
	 * @return
	 */
	public synchronized static List<ResourceHolder> getResources() {
		// Returns the shared list itself, not a copy.
		return sResources;
	}

	/**
	 * Get the version of the app 
	 */
	public static int getVersion() {
		return sVersion;
	}

	public static float getScale() {
		return sScale;
	}
}
