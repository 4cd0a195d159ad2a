/*
 * Base for the app's editor screens. It sets up a fullscreen window with a swappable toolbar and a
 * tip view, and sends failures to one shared ExceptionHandler. Subclasses supply startEditor to
 * build intents for other editors, and may override onPictureTaken to receive pictures. Picture
 * choosing and camera capture go out through startActivityForResult and come back in
 * onActivityResult, which wraps either a file path or a returned object's bitmap link in a
 * BitmapClip. Books are read from and written to XML through XmlSerializer, with a PNG thumbnail
 * stored beside each book file.
 */
package com.telrelin.PhotoBook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.telrelin.Serialization.Container;
import com.telrelin.Serialization.DataException;
import com.telrelin.Serialization.FileStreamLink;
import com.telrelin.Serialization.StreamLink;
import com.telrelin.Serialization.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class EditorActivity extends Activity {

    /**
     * Ids for the managed dialogs; showDialog, onCreateDialog and onPrepareDialog must all agree
     * on them.
     */
    private static final int DIALOG_PICK_COLOR = 100;
	private static final int DIALOG_EDIT_TEXT_LINE = 101;
    
    /**
     * Codes passed to startEditor, which each subclass maps to an Intent for the matching editor
     * screen.
     */
    protected static final int EDITOR_TYPE_PHOTOBOOK = 1;
    protected static final int EDITOR_TYPE_BORDER = 2;
    protected static final int EDITOR_TYPE_PAGESETTINGS = 3;
    protected static final int EDITOR_TYPE_TEXT = 4;
    protected static final int EDITOR_TYPE_SETTINGS = 5;
    protected static final int EDITOR_TYPE_HELP = 6;
    protected static final int EDITOR_TYPE_ASSET_EXPLORER = 7;
    
    /**
     * Intent extra holding an ObjectHeap id; onActivityResult treats a missing extra as -1,
     * meaning "no object, use a file".
     */
    protected static final String EXTRA_EDITED_OBJECT = "data";

	protected static String LOGTAG = "PhotoBook";

    /**
     * Built with the other field initializers, before onCreate, so every new activity instance
     * also installs a new default uncaught-exception handler.
     */
    protected final ExceptionHandler mError = new ExceptionHandler(this, LOGTAG);
	
	private FrameLayout mToolbar;
    /**
     * Layout id of the inflated toolbar; it stays 0 until the first setToolbar call.
     */
    private int mCurrentToolbar;
    
    protected TipView mTipView;

    /**
     * Holds either a ColorPickerDialog.Callback or a TextInputDialog.Callback, whichever was set
     * last; onPrepareDialog casts it to the type matching the dialog being shown.
     */
    private Object mDialogCallback;

    public EditorActivity() {
        super();
    }
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs on every creation; loadBook later registers ThemeManager.getResources() as
		// attribute providers.
		ThemeManager.loadThemes(this, mError);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // flag this action so android does not create a copy of the current activity
        // when the editor returns
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setContentView(int layoutResID) {
        // setup the toolbar
        super.setContentView(layoutResID);
        // The window is made fullscreen and stretched only after the layout is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        // Both views are looked up on each setContentView call. setToolbar needs this to have run
        // on a layout containing R.id.toolbar, otherwise mToolbar is null.
        mToolbar = (FrameLayout)findViewById(R.id.toolbar);
        mTipView = (TipView)findViewById(R.id.tipView);
    }

    /**
     * Replaces the toolbar only when the layout id changes, so repeated calls with the same id
     * keep the existing views and their state.
     */
    protected void setToolbar(int layoutId) {
        if (layoutId != mCurrentToolbar) {
            mCurrentToolbar = layoutId;

            // show the correct toolbar
            mToolbar.removeAllViews();

            View toolbarChild = getLayoutInflater().inflate(layoutId, null);
            mToolbar.addView(toolbarChild);
        }
    }

    protected int getToolbar() {
        return mCurrentToolbar;
    }

    /**
     * Shows a yes/no dialog and runs the action on the UI thread only after "yes". A failure
     * inside the action is reported as a general action error, and a failure to build the dialog
     * is reported as a sub-window error.
     */
    protected void confirmAction(final int confirmationMessageRef, final Runnable action) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(confirmationMessageRef);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog is closed before the action runs, so it is gone even if the
                    // action throws.
                    dialog.dismiss();
                    try {
                        action.run();
                    }
                    catch (Exception ex) {
                        mError.onImportantTaskFailed(ex, R.string.activity_general_action_error);
                    }
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        catch (Exception ex) {
            mError.onImportantTaskFailed(ex, R.string.activity_init_sub_window);
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id ) {
            case DIALOG_PICK_COLOR: {
                dialog = new ColorPickerDialog(this);
                break;
            }
			case DIALOG_EDIT_TEXT_LINE: {
                dialog = new TextInputDialog(this);
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog) {
        switch (id) {
            case DIALOG_PICK_COLOR: {
                ColorPickerDialog colorDlg = (ColorPickerDialog)dialog;
                // The cast fails if the last stored callback belongs to the other dialog type;
                // this is why startSelectColor and editText set the field right before showDialog.
                colorDlg.setCallback((ColorPickerDialog.Callback)mDialogCallback);
                break;
            }
			case DIALOG_EDIT_TEXT_LINE: {
                TextInputDialog textDlg = (TextInputDialog)dialog;
                textDlg.setCallback((TextInputDialog.Callback)mDialogCallback);
                break;
            }
            default: {
                super.onPrepareDialog(id, dialog);
            }
        }
    }

    /**
     * The chosen color is not returned here; it reaches the caller through the stored callback.
     */
    public void startSelectColor(ColorPickerDialog.Callback callback) {
        try {
            mDialogCallback = callback;
            showDialog(DIALOG_PICK_COLOR);
        }
        catch (Exception ex) {
            mError.onImportantTaskFailed(ex, R.string.activity_init_sub_window);
        }
    }
	
	public void editText(TextInputDialog.Callback callback) {
        try {
            mDialogCallback = callback;
            showDialog(DIALOG_EDIT_TEXT_LINE);
        }
        catch (Exception ex) {
            mError.onImportantTaskFailed(ex, R.string.activity_init_sub_window);
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == R.string.ACTIVITY_EDIT_SETTINGS) {
                onSettingsChanged();
            }
            else if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case R.string.ACTIVITY_SELECT_PICTURE:
                    case R.string.ACTIVITY_TAKE_PICTURE: {
                        // A child editor may return an ObjectHeap id; in that case its bitmap link
                        // is reused instead of reading a file.
                        int objectId = (data != null)
                                ? data.getIntExtra(EXTRA_EDITED_OBJECT, -1)
                                : -1;
                        StreamLink source;
                        if (objectId != -1) {
                            // reuse the bitmap of the returned object
                            BitmapBackground background = (BitmapBackground)ObjectHeap.getObject(objectId);
                            source = background.getBitmap().getLink();
                        }
                        else {
                            // load the selected picture into the editor
                            String selectedImagePath;
                            if (requestCode == R.string.ACTIVITY_TAKE_PICTURE) {
                                // The camera wrote to the fixed temp file; it is moved to the
                                // first free name in the data folder, such as Photo3 when Photo1
                                // and Photo2 exist.
                                File outFile = getCameraTempFile();
                                File finalFile = getUniqueFile(getDataPath(), "Photo%d");
                                outFile.renameTo(finalFile);

                                selectedImagePath = finalFile.getAbsolutePath();

                                MediaScannerHelper.getInstance().scheduleScan(EditorActivity.this, selectedImagePath);
                            }
                            else {
                                // The chooser returns a content URI, which getPath resolves to a
                                // file path through the media store.
                                selectedImagePath = getPath(data.getData());
                            }
                            source = new FileStreamLink(selectedImagePath);
                        }

                        // A random UUID gives each new clip its own id.
                        BitmapClip bmp = new BitmapClip(java.util.UUID.randomUUID().toString(), source);
                        onPictureTaken(bmp);

                        break;
                    }
                }
            }
            else if (resultCode == ExceptionHandler.RESULT_FAILED) {
                // These extras are filled by ExceptionHandler.onEssentialTaskFailed in the child
                // activity. A missing id defaults to 0, which produces the "unexpected error"
                // text.
                String msg = data.getStringExtra(ExceptionHandler.EXTRA_ERROR_MESSAGE);
                int activityId = data.getIntExtra(ExceptionHandler.EXTRA_ACTIVITY_ID, 0);
                mError.onImportantTaskFailed(new Exception(msg != null ? msg : "Unknown error."), activityId);
            }
        }
        catch (Exception ex) {
            mError.onImportantTaskFailed(ex, requestCode);
        }
    }

    private void onSettingsChanged() {
        // Preferences are re-read so the tip view can show or hide itself to match the new
        // settings.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        if (mTipView != null) {
            mTipView.updateVisibility(prefs);
        }
    }


    /**
     * Queries the URI for the media store DATA column and returns that column from the first row.
     * A null cursor throws, and onActivityResult catches and reports it.
     */
    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    /**
     * Hook that receives each picture from onActivityResult; the default does nothing with it.
     */
    protected void onPictureTaken(BitmapClip bitmap) {
        // stub method for derived classes
    }

    protected File getDataPath() {
        // Builds <external storage>/Android/data/<package>/files/PhotoBook and creates any missing
        // folders on each call.
        File outMntDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/" + getPackageName() + "/files/PhotoBook");
        outMntDir.mkdirs();
        return outMntDir;
    }

    protected void startTakePicture() {
        try {
            File tempFile = getCameraTempFile();
            // Any earlier capture left in the temp file is removed before the camera writes a new
            // one there.
            if (tempFile.exists()) {
                tempFile.delete();
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes its image to the temp file; onActivityResult then renames it
            // to a unique name.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
            startActivityForResult(intent, R.string.ACTIVITY_TAKE_PICTURE);
        }
        catch (Exception ex) {
            mError.onImportantTaskFailed(ex, R.string.activity_init_sub_window);
        }
    }

    private File getCameraTempFile() {
        return new File(getDataPath(), "camtmp.jpg");
    }

    /**
     * Tries the pattern with 1 through 1000 and returns the first name that does not exist. For
     * example, "Photo%d" gives Photo1, then Photo2, and so on. If all 1000 names are taken, it
     * throws FileNotFoundException.
     */
    protected File getUniqueFile(File dataPath, String filenamePattern) throws FileNotFoundException {
        for (int i = 1; i <= 1000; i++) {
            File result = new File(dataPath, String.format(filenamePattern, i));
            if (! result.exists()) {
                return result;
            }
        }

        // cant locate an unused file
        throw new FileNotFoundException();
    }
    protected void startSelectPicture(boolean exploreAssets) {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
       		// activities added to this list get their own icon in the chooser dialog
            intent.setAction(Intent.ACTION_GET_CONTENT);
			
			// The chooser lists the apps that handle image ACTION_GET_CONTENT.
			Intent chooser = Intent.createChooser(intent, null);
			
			if (exploreAssets) {
				// The asset explorer is added as an extra chooser entry; its result arrives under
				// the same request code.
				Intent explorerIntent = startEditor(EditorActivity.EDITOR_TYPE_ASSET_EXPLORER);
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { explorerIntent });
			}
			
	        Toast.makeText(this, R.string.opening_gallery, Toast.LENGTH_SHORT).show();
	        // The overridden startActivityForResult adds FLAG_ACTIVITY_CLEAR_TOP to this chooser
	        // intent too.
	        startActivityForResult(chooser, R.string.ACTIVITY_SELECT_PICTURE);
        }
        catch (Exception ex) {
            mError.onImportantTaskFailed(ex, R.string.activity_init_sub_window);
        }
    }

    /**
     * The View parameter fits android:onClick and is unused, which lets onBackPressed pass null.
     */
    public void command_Cancel(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void command_Ok(View v) {
        // return the ok status to the calling activity
        setResult(RESULT_OK);
        finish();
    }
    
    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly. "Yes" returns RESULT_OK, "no" returns
        // RESULT_CANCELED, and dismissing the dialog with back leaves the activity open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.save_changes);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                command_Ok(null);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                command_Cancel(null);
            }
        });
        builder.show();
    }

    /**
     * Each theme resource is registered under its base name before parsing. The root element must
     * be a Book, or the cast throws. A null root raises DataException.EMPTY_FILE. The stream is
     * closed whether loading succeeds or fails.
     */
    protected Book loadBook(String xmlFilename) throws DataException, IOException {
        InputStream input = null;
        try {
            XmlSerializer xml = new XmlSerializer("com.telrelin.PhotoBook");
            
            for (ResourceHolder resource : ThemeManager.getResources()) {
            	xml.addAttributeProvider(resource.getBaseName(), resource);
            }

            // load the new book
            input = new FileInputStream(xmlFilename);
            xml.setInput(input);
            Container container = xml.load();

            Book book = (Book) container.getRootElement();
            if (book == null) {
                throw new DataException(xml, DataException.EMPTY_FILE);
            }

            // scale the book to fit on the current screen
            book.scaleToDefault(this);
            return book;
        }
        finally {
            if (input != null) input.close();
        }
    }

    protected void saveBook(Book book, String xmlFilename) throws IOException, DataException {
        // Only opening and closing the stream can throw to the caller. Any exception inside the
        // try, including one from xml.save, is reported through mError instead.
        FileOutputStream fout = new FileOutputStream(xmlFilename);
        try {
            XmlSerializer xml = new XmlSerializer("com.telrelin.PhotoBook");
			
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

			// build the container object for this book
			Container container = new Container(java.util.UUID.randomUUID().toString(), pkgInfo.packageName, pkgInfo.versionName, pkgInfo.versionCode);
            container.addChild(book);
			
            xml.save(container, fout);
        }
        catch (Exception e) {
            mError.onImportantTaskFailed(e, R.string.activity_save_xml);
        }
        finally {
            fout.close();
        }
    }

    /**
     * The thumbnail size comes from the overlay drawable. Each page is scaled into one half; for
     * example, a 200x150 overlay puts page 0 into x 0..100 and page 1 into x 100..200, both at
     * full height. The result is written beside the book as name_thumb.png, for example a.xml
     * becomes a_thumb.png. A filename without a dot makes substring throw.
     */
    protected Bitmap saveThumbnail(Book book, String xmlFilename) throws IOException {
    	// load the overlay image
    	Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(), R.drawable.book);
    	
    	// obtain the thumbnail size from the overlay image
    	int thumbWidth = backgroundImage.getWidth();
    	int thumbHeight = backgroundImage.getHeight();
    	
    	Bitmap thumbnail;
    	try {
	    	// create the thumbnail canvas
	    	thumbnail = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
    		Canvas thumbCanvas = new Canvas(thumbnail);
    		thumbCanvas.setDrawFilter(ContentDrawable.sDrawFilter);
    		
    		// setup the source surace
    		Rect fromRect = new Rect(0, 0, Math.round(book.getWidth()), Math.round(book.getHeight()));
    		RectF toRect = new RectF(0, 0, thumbWidth / 2.0f, thumbHeight);
    		
    		// draw the first page on the left side
    		if (book.getPageCount() > 0) {
    			Bitmap bmp = book.getPage(0).toBitmap(false);
    			thumbCanvas.drawBitmap(bmp, fromRect, toRect, sPaint);
    			// Each page bitmap is recycled right after it is drawn, so only one is held at a
    			// time.
    			bmp.recycle();
	    	}
	    	
    		// draw the second page on the right side
	    	if (book.getPageCount() > 1) {
	    		// move the rectangle to the next horizontal page
	    		toRect.offset(thumbWidth / 2.0f, 0);
			
				Bitmap bmp = book.getPage(1).toBitmap(false);
				thumbCanvas.drawBitmap(bmp, fromRect, toRect, sPaint);
				bmp.recycle();
    		}
	    	
	    	// draw the overlay image on top
	    	thumbCanvas.drawBitmap(backgroundImage, 0, 0, sPaint);
    	}
    	catch (Exception e) {
    		// fall back to the plain overlay image
    		e.printStackTrace();
    		// On any drawing failure, the decoded overlay itself is saved and returned.
    		thumbnail = backgroundImage;
    	}
    	
    	OutputStream outputStream = null;
    	try {
    		// save the thumbnail next to the book file
    		String thumbFile = xmlFilename.substring(0, xmlFilename.lastIndexOf('.')) + "_thumb.png";
			outputStream = new FileOutputStream(thumbFile);
			// PNG is lossless, so the quality value of 100 has no effect.
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
    	}
    	finally {
			if (outputStream != null) outputStream.close();
		}
		
		return thumbnail;
    }
    
    protected Bitmap loadThumbnail(String xmlFilename) {
    	// Derives the same _thumb.png name as saveThumbnail. decodeFile returns null if the file
    	// is missing or cannot be decoded.
    	String thumbFile = xmlFilename.substring(0, xmlFilename.lastIndexOf('.')) + "_thumb.png";
   		return BitmapFactory.decodeFile(thumbFile);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.optionmenu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
			case R.id.optionMenuSettings: {
				// Settings start with ACTIVITY_EDIT_SETTINGS, so onActivityResult refreshes the
				// tip view on any return from them.
				Intent intent = startEditor(EditorActivity.EDITOR_TYPE_SETTINGS);
				startActivityForResult(intent, R.string.ACTIVITY_EDIT_SETTINGS);
				return true;
			}
			case R.id.optionMenuHelp: {
				Intent intent = startEditor(EditorActivity.EDITOR_TYPE_HELP);
				startActivityForResult(intent, R.string.ACTIVITY_HELP);
				return true;
			}
		}
		
		return super.onOptionsItemSelected(item);
	}

    /**
     * One shared default Paint is used for all thumbnail drawing.
     */
    static final Paint sPaint = new Paint();
	
    /**
     * Subclasses return an Intent for the given EDITOR_TYPE_ code. Callers here either start it
     * with startActivityForResult or add it to the chooser.
     */
    protected abstract Intent startEditor(int editorType);
    /**
     * A max of 0 gives an indeterminate spinner; otherwise it shows a horizontal bar from 0 to
     * max. The dialog cannot be cancelled and is returned without being shown.
     */
    protected AutoProgressDialog getProgressDialog(int max, int descriptionId) {
        AutoProgressDialogImpl dlg = new AutoProgressDialogImpl(this);
        if (max == 0) {
            dlg.setIndeterminate(true);
        }
        else {
            dlg.setIndeterminate(false);
            dlg.setMax(max);
            dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }
        dlg.setCancelable(false);
        dlg.setMessage(getText(descriptionId));
        return dlg;
    }
}
