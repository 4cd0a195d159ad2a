/*
 * Base start-screen activity on top of the book list. On creation it copies a bundled sample book
 * into app storage whenever the stored install version is below ThemeManager.getVersion(). It also
 * handles edit, rename and delete commands from list views whose tag carries a BookInfo, routing
 * failures to mError by severity.
 */
package com.telrelin.PhotoBook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StartScreen extends BookListerActivity {
	protected static final int ACTIVITY_EDIT_PHOTOBOOK = 900;
	
	@Override
    protected void onCreate(Bundle b) {
		try {
			super.onCreate(b);

			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			// Because install and copyResource handle their own failures, the new version is
			// recorded even when the copy fails, so the sample is not copied again until the
			// version rises.
			if(sp.getInt("installedVersion", 0) < ThemeManager.getVersion()) {
				install();
				sp.edit().putInt("installedVersion", ThemeManager.getVersion()).commit();
				Toast.makeText(this, R.string.installing, Toast.LENGTH_LONG).show();
			}
		} catch (Exception ex) {
			mError.onEssentialTaskFailed(ex, R.string.activity_init_main_window);
		}
	}
	
	private void install() throws FileNotFoundException {
		try {
			copyResource(R.raw.example, getUniqueFile(getFilesDir(), "example%d.xml").toString());
		} catch (Exception ex) {
			mError.onNonEssentialTaskFailed(ex, R.string.activity_install_samples);
		}
	}
	
	/**
	 * Copies in 4096-byte chunks; the nested finally blocks close the output and then the input
	 * even when reading or writing fails.
	 */
	private void copyResource(int resourceId, String outPath) {
		try {
			Resources res = getResources();
			InputStream in = res.openRawResource(resourceId);
			try {
				OutputStream out = new FileOutputStream(outPath);
				try {
					byte[] b = new byte[4096];
					int read;
					while ((read = in.read(b)) != -1) {
						out.write(b, 0, read);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			mError.onNonEssentialTaskFailed(ex, R.string.activity_install_samples);
		}
	}
	
	@Override
	public void command_Edit(View v) {
		try {
			BookInfo info = (BookInfo)v.getTag();
			Intent editIntent = startEditor(EDITOR_TYPE_PHOTOBOOK);
			String title = "";
			if(info != null) {
				editIntent.putExtra(PhotoBookEditor.EXTRA_FILE_PATH, info.mFilePath);
				title = info.mTitle;
			}
			String msg = String.format(getString(R.string.opening_photobook), title);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			startActivityForResult(editIntent, ACTIVITY_EDIT_PHOTOBOOK);
		} catch (Exception ex) {
			mError.onEssentialTaskFailed(ex, R.string.activity_init_sub_window);
		}
	}
	
	@Override
	public void command_Rename(View v) {
		final BookInfo info = (BookInfo)v.getTag();
		if(info != null) {
			editText(new TextInputDialog.Callback() {
				public void onTextChanged(String text) {
					try {
						// An unchanged title skips all work; otherwise the book is loaded,
						// retitled and saved back to the same path before the list is rebuilt.
						if(!text.equals(info.mTitle)) {
							Book b = loadBook(info.mFilePath);
							b.setTitle(text);
							saveBook(b, info.mFilePath);
							initBookList();
						}
					} catch(Exception ex) {
						mError.onImportantTaskFailed(ex, R.string.activity_renaming_photobook);
					}
				}

				public String getInitialText() {
					return info.mTitle;
				}
			});
		}
	}
	
	/**
	 * Runs only after confirmation and removes the book file along with its thumbnail. The
	 * thumbnail path swaps the last extension for "_thumb.png", for example "books/a.xml" to
	 * "books/a_thumb.png".
	 */
	public void command_Delete(View v) {
		final BookInfo info = (BookInfo)v.getTag();		
		confirmAction(R.string.confirm_book_delete, new Runnable() {
			
			public void run() {
				File f = new File(info.mFilePath);
				f.delete();
				String thumbName = info.mFilePath.substring(0, info.mFilePath.lastIndexOf('.')) + "_thumb.png";
				File tn = new File(thumbName);
				if(tn.exists())
					tn.delete();				
				initBookList();
			}
		});
	}
}
