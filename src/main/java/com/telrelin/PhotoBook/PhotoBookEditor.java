/*
 * Runs an abstract photo-book editor activity that edits a Book page by page and autosaves into a
 * ".tmp" file next to the book file. onCreate picks the book in this order: the temp copy, then
 * the real file (which is then copied to the temp), then a newly created book. initPage then loads
 * the current page and its neighbours into the flip view and the overlay. onPause writes edits to
 * the temp file; command_Save moves the temp over the real file, and command_Cancel deletes the
 * temp. Sub-editors receive objects through ObjectHeap ids and report back in onActivityResult.
 * Export renders page bitmaps into JPG files or a PDF inside an AutoProgressDialog.
 */
package com.telrelin.PhotoBook;

import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telrelin.PdfWriter.PdfWriter;
import com.telrelin.Serialization.DataException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Abstract, so a concrete subclass supplies the activity; subclasses can override writeFinalPage
 * to add a last PDF page. onCreate registers this class with the overlay through
 * setCallback(this), so overlay events come back here.
 */
abstract public class PhotoBookEditor extends EditorActivity implements
        RectangleOverlayView.Callback
{
    /**
     * Intent extra holding the book file path. Without it onCreate creates a new book under a
     * unique name in the app's files directory.
     */
    public static final String EXTRA_FILE_PATH = "filePath";

    /**
     * Zero-based index into mBook. When it is at or past the page count, initPage appends a page
     * and makes that page current, so after initPage it names an existing page.
     */
    private int mCurrentPageNumber;
    private Page mCurrentPage;
    protected Book mBook;
    private String mFilename;
    /**
     * Always mFilename + ".tmp" while editing. command_Ok and command_Cancel set it to null, so
     * the onPause that follows while finishing does not write the temp file again.
     */
    private String mTmpFilename;
    private RectangleOverlayView mOverlay;
    private PageFlipView mPageEditor;
    
    @Override
    protected void onCreate(Bundle icicle)
    {
        // A failure in this first block counts as essential and ends onCreate before any book is
        // loaded.
        try
        {
            super.onCreate(icicle);
            setContentView(R.layout.main);
            // Installs the page toolbar before the overlay can report any selection.
            onSelectionChanged(null);
            
            mPageEditor = (PageFlipView) findViewById(R.id.pageEditor);
            mOverlay = (RectangleOverlayView) findViewById(R.id.overlay);
            mOverlay.setCallback(this);
            mTipView.setTipList(this, R.array.tipListMain);

            // load book, preferring the temporary copy if one exists
            mBook = null;
            mFilename = getIntent().getStringExtra(EXTRA_FILE_PATH);
            // No path given: createNewBook picks a unique file, saves an empty book there and sets
            // mBook, so the load attempts below are skipped.
            if (mFilename == null)
            {
                createNewBook();
            }
            mTmpFilename = mFilename + ".tmp";
        }
        catch (Exception ex)
        {
            mError.onEssentialTaskFailed(ex, R.string.activity_init_main_window);
            return;
        }
        
        // The temp copy is tried first because it holds edits that onPause autosaved in an earlier
        // session and that were never saved or cancelled.
        if (mBook == null)
        {
            try
            {
                File tmpFile = new File(mTmpFilename);
                if (tmpFile.exists())
                {
                    mBook = loadBook(mTmpFilename);                
                }
            }
            catch (Exception ex)
            {
                mError.onImportantTaskFailed(ex, R.string.activity_load_xml);
            }
        }
        // Fallback to the real file. It is copied to the temp straight away so that command_Save
        // and command_Cancel have a temp file to act on. This also overwrites a temp copy that
        // failed to load.
        if (mBook == null)
        {
            try
            {
                mBook = loadBook(mFilename);
                saveBook(mBook, mTmpFilename);
            }
            catch (Exception ex)
            {
                mError.onImportantTaskFailed(ex, R.string.activity_load_xml);
            }
        }
        // Last resort, so that initPage has a book to show; createNewBook switches mFilename to a
        // new unique file.
        if (mBook == null)
        {
            createNewBook();
        }

        try
        {
            initPage();
        }
        catch (Exception ex)
        {
            mError.onEssentialTaskFailed(ex, R.string.activity_init_main_window);
            return;
        }
    }
    
    private void createNewBook()
    {
        try
        {
            // The pattern's %d makes the name unique. For a file "PhotoBook3.xml", cutting off the
            // last 4 characters (".xml") gives the title "PhotoBook3".
            File newFile = getUniqueFile(getFilesDir(), "PhotoBook%d.xml");
            mFilename = newFile.getAbsolutePath();
            String name = newFile.getName();
            name = name.substring(0, name.length() - 4);
            mBook = new Book(name);
            mBook.scaleToDefault(this);
            saveBook(mBook, mFilename);
            mBook.scaleToDefault(this);
        }
        catch (Exception ex)
        {
            mError.onEssentialTaskFailed(ex, R.string.activity_create_new_book);
        }
    }    
    
    /**
     * initPage inits the PageFlipView as well as the RectangleOverlayView
     * for the current page, adding a new page if the current page number is past the end.
     * 
     * @throws Exception
     */
    private void initPage() throws Exception
    {
        // Past the end: addPage appends a page and calls initPage again, which then finds the
        // index in range. For an empty book with index 0, addPage(0) appends page 0, and the
        // second call shows it. The return stops this call from repeating that work.
        if (mCurrentPageNumber >= mBook.getPageCount())
        {
        	addPage(mBook.getPageCount());
        	return;
        }

        // init children
        setPage(mCurrentPageNumber, 0);
        setPage(mCurrentPageNumber - 1, -1);
        setPage(mCurrentPageNumber + 1, 1);

        // Clears the selection before mCurrentPage changes, so the overlay is not left holding an
        // item from the previous page.
        mOverlay.select(null);
        mCurrentPage = mBook.getPage(mCurrentPageNumber);
        
        // heuristically set the maximum size of our overlaying frames
        mOverlay.setMaxItemDimension(1.2f * Math.max(mCurrentPage.getWidth(), mCurrentPage.getHeight()));
        
        // Must come after mCurrentPage is assigned, because the next-button check reads
        // mCurrentPage.isEmpty().
        updateNavigationButtonVisibility();

		TextView pageNumber = (TextView) findViewById(R.id.pageNumber);
        if (pageNumber != null)
        {
	        // Shown one-based: index 2 in a 5-page book reads "3/5".
	        pageNumber.setText(String.format("%d/%d", mCurrentPageNumber + 1,
	                mBook.getPageCount()));
        }
    }
    
    /**
     * Shows the given page in the page editor.
     * pageNumber: the page number to be displayed; out of range numbers show no page
     * pos: where the page should be placed, in terms of a horizontal offset
     */
    private void setPage(int pageNumber, int pos)
    {
        Page page = null;
        ContentDrawable d = null;
        // An out-of-range number leaves page and drawable null, so setPageDrawable gets null and
        // that slot shows nothing.
        if (pageNumber >= 0 && pageNumber < mBook.getPageCount())
        {
            page = mBook.getPage(pageNumber);
        }
        if (page != null)
        {
            d = new ContentDrawable(page, mOverlay, mBook.getWidth(),
                    mBook.getHeight());
        }
        mPageEditor.setPageDrawable(d, pos);
    }

    protected void addPage(int pos) throws Exception
    {
        // Always appends at the end; pos only becomes the current index. Callers pass the count
        // taken before the append. With 3 pages, addPage(3) appends index 3 and shows it.
        mBook.addPage(mBook.getPageCount());
        mCurrentPageNumber = pos;
        initPage();
    }

    /**
     * Prev is hidden only on the first page. Next shows when a later page exists or the current
     * page has content, which matches command_PageNext: it appends a page after a non-empty last
     * page and does nothing after an empty one.
     */
    private void updateNavigationButtonVisibility()
    {
        findViewById(R.id.page_prev).setVisibility(
                mCurrentPageNumber > 0 ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.page_next).setVisibility(
                mCurrentPageNumber < mBook.getPageCount() - 1
                        || !mCurrentPage.isEmpty() ? View.VISIBLE
                        : View.INVISIBLE);
    }
    

    @Override
    protected void onPause()
    {
        try
        {
            // The null check skips autosave once Ok or Cancel has finished the session.
            // super.onPause sits in finally because Android requires it even when saving throws.
            if (mTmpFilename != null)
            {
                saveBook(mBook, mTmpFilename);
            }
        }
        catch (IOException e)
        {
            mError.onEssentialTaskFailed(e, R.string.activity_save_xml);
        }
        catch (DataException e)
        {
            mError.onEssentialTaskFailed(e, R.string.activity_save_xml);
        }
        finally
        {
            super.onPause();
        }
    }

    @Override
    public void onBackPressed()
    {
        try
        {
            // Back first drops the selection. Only with nothing selected does it ask whether to
            // save: Save leads to command_Ok and Don't save to command_Cancel.
            if (mOverlay.mSelection != null)
            {
                mOverlay.select(null);
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.close_file_save);
                builder.setPositiveButton(R.string.button_save,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                command_Ok(null);
                            }
                        });
                builder.setNegativeButton(R.string.button_dont_save,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                command_Cancel(null);
                            }
                        });
                builder.show();
            }
        }
        catch (Exception e)
        {
            mError.onEssentialTaskFailed(e, 0);
        }
    }

    public void command_Save(View v)
    {
        try
        {
            // The current state goes to the temp file first, then replaces the real file through
            // delete and rename. Afterwards no temp file exists until the next onPause or a later
            // save writes one.
            saveBook(mBook, mTmpFilename);
            
            File tmpFile = new File(mTmpFilename);
            File realFile = new File(mFilename);
            if (tmpFile.exists())
            {
                realFile.delete();
                tmpFile.renameTo(realFile);
            }
            
            // The thumbnail is written for the final file name, after the rename.
            saveThumbnail(mBook, mFilename);

            Toast.makeText(this, getString(R.string.saving_photobook), Toast.LENGTH_SHORT).show();
        }
        catch (Exception e)
        {
            mError.onEssentialTaskFailed(e, R.string.activity_save_xml);
        }
    }

    @Override
    public void command_Ok(View v)
    {
        command_Save(v);
        // Clearing the temp name after saving stops the onPause that follows finishing from
        // creating a new temp file.
        mTmpFilename = null;
        super.command_Ok(v);
    }

    @Override
    public void command_Cancel(View v)
    {
        // Deleting the temp file discards every change since the last command_Save; the real file
        // keeps its last saved contents.
        File tmpFile = new File(mTmpFilename);
        if (tmpFile.exists())
        {
            tmpFile.delete();
        }
        mTmpFilename = null;
        super.command_Cancel(v);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            // Request codes are string resource ids, and the catch below reuses the same id as the
            // error message.
            switch (requestCode)
            {
            case R.string.ACTIVITY_EDIT_TEXT:
            case R.string.ACTIVITY_EDIT_BORDER:
            {
                // After the text or border editor returns, a frame that now reports isInvisible()
                // is removed from the page. The cast expects the selection to be a Frame, as
                // command_TextEdit and command_FrameStyle ensure when they launch.
                Frame f = (Frame) mOverlay.mSelection;
                if (f != null && f.isInvisible())
                {
                    deleteItem(f);
                }
                updateNavigationButtonVisibility();
                break;
            }

            case R.string.ACTIVITY_EDIT_PAGE_SETTINGS:
            {
                // Accepted settings return the edited book through its ObjectHeap id. When they
                // are not accepted, the book is reread from the temp file, which onPause wrote
                // when the settings activity came to the front.
                if (resultCode == RESULT_OK)
                {
                    mBook = (Book) ObjectHeap.getObject(data.getIntExtra(
                            EXTRA_EDITED_OBJECT, 0));
                }
                else
                {
                    mBook = loadBook(mTmpFilename);                    
                }
                int pageCount = mBook.getPageCount();
                // The page count may have shrunk; the index is clamped to the last page. Going
                // from 5 pages at index 4 to 3 pages gives index 2. Going to 0 pages gives index
                // 0, and initPage then appends a page.
                if (mCurrentPageNumber >= pageCount)
                {
                    mCurrentPageNumber = Math.max(pageCount - 1, 0);                    
                }
                initPage();
                break;
            }
            }
        }
        catch (Exception e)
        {
            mError.onImportantTaskFailed(e, requestCode);
        }
    }

    /**
     * Removing an item can leave the page empty, so the next-button visibility is recomputed after
     * the selection is cleared.
     */
    private void deleteItem(PageItem item)
    {
        mCurrentPage.removeItem(item);
        mOverlay.select(null);
        updateNavigationButtonVisibility();
    }

    @Override
    protected void onPictureTaken(BitmapClip bmp)
    {
        // When a picture frame is selected, the picture replaces that frame's bitmap. Otherwise a
        // new frame is created.
        InteractiveRectangle frame = mOverlay.mSelection; 
        if (frame instanceof PictureFrame)
        {
            //if the selection is a picture frame then add the picture to it
            ((PictureFrame) frame).setBitmap(bmp);
        }
        else
        {
            //otherwise add a new picture frame with the picture, centered on the page
            float aspectRatio = bmp.getIntrinsicAspectRatio();

            // The new frame is centred and 75% of the book width wide. For a 1000x800 book and
            // aspect 0.5: width 750 gives height 1500, which is too tall. So height becomes 600
            // and width 300. With aspect 2, the frame is 750x375 and fits.
            float cX = mBook.getWidth() / 2f;
            float cY = mBook.getHeight() / 2f;

            float width = cX * 1.5f;
            float height = width / aspectRatio;

            if (height > mBook.getHeight())
            {
                height = cY * 1.5f;
                width = height * aspectRatio;
                // A very wide picture can still exceed the width after the height is capped, so
                // the width is clamped to the book width. The aspect ratio is then no longer kept.
                if (width > mBook.getWidth())
                {
                    width = mBook.getWidth();
                }
            }

            // Each item gets a random UUID string as its id.
            PictureFrame newFrame = new PictureFrame(UUID.randomUUID().toString());
            mCurrentPage.addChild(newFrame);
            newFrame.setRect(cX - width / 2, cY - height / 2, cX + width / 2, cY + height / 2);
            newFrame.setBitmap(bmp);
            newFrame.setBorder(ThemeManager.getDefaultBorderStyle());

            // The page now has content, so the next button can appear.
            updateNavigationButtonVisibility();
        }
    }

    public void command_FramePickContent(View v)
    {
        startSelectPicture(false);
    }

    public void command_FrameStyle(View v)
    {
        try
        {
            // Only Frame selections open the border editor. The frame travels as an ObjectHeap id,
            // and the result comes back under ACTIVITY_EDIT_BORDER.
            if (mOverlay.mSelection instanceof Frame)
            {
                Intent intent = startEditor(EDITOR_TYPE_BORDER);
                intent.putExtra(EXTRA_EDITED_OBJECT, ObjectHeap
                        .putObject((Frame) mOverlay.mSelection));
                Toast.makeText(this, R.string.opening_frame_editor,
                        Toast.LENGTH_SHORT).show();
                startActivityForResult(intent, R.string.ACTIVITY_EDIT_BORDER);
            }
        }
        catch (Exception e)
        {
            mError.onImportantTaskFailed(e, R.string.activity_init_sub_window);
        }
    }
    
    public void command_PageSettings(View v)
    {
        try
        {
            // open page editor if no item is selected
            if (mOverlay.mSelection == null)
            {
                Intent intent = startEditor(EDITOR_TYPE_PAGESETTINGS);
                intent.putExtra(EXTRA_EDITED_OBJECT, ObjectHeap
                        .putObject(mBook));
                intent.putExtra(PageSettingsEditor.EXTRAS_PAGE_NUMBER,
                        mCurrentPageNumber);
                Toast
                        .makeText(this, R.string.opening_page_editor,
                                Toast.LENGTH_SHORT).show();
                startActivityForResult(intent, R.string.ACTIVITY_EDIT_PAGE_SETTINGS);
            }    
        }
        catch (Exception e)
        {
            mError.onImportantTaskFailed(e, R.string.activity_init_sub_window);
        }
    }

    public void command_ItemDelete(View v)
    {
        // The Runnable reads the overlay selection when it runs, not when the command is issued,
        // and only PageItem selections are deleted.
        confirmAction(R.string.confirm_frame_delete, new Runnable()
        {
            public void run()
            {
                InteractiveRectangle f = mOverlay.getSelection();
                if (f instanceof PageItem)
                {
                    deleteItem((PageItem) f);
                }
            }
        }); 
    }    
    
    public void command_ItemRotate(View v)
    {
        try
        {
            //switch to rotation mode
            mOverlay.toggleRotateMode();
        }
        catch (Exception e)
        {
            mError.onImportantTaskFailed(e, R.string.activity_general_action_error);
        }
    }

    public void command_PageAddText(View v)
    {
        try    
        {
            // The new text frame spans the middle half of the width and 40–60% of the height. On a
            // 1000x800 book that is (250,320) to (750,480). It is selected so that
            // command_TextEdit, called after the try, opens the editor for it.
            TextFrame text = new TextFrame(UUID.randomUUID().toString());
            text.setRect(mBook.getWidth() * 0.25f, mBook.getHeight() * 0.4f,
                    mBook.getWidth() * 0.75f, mBook.getHeight() * 0.6f);
            mOverlay.select(text);
            mCurrentPage.addChild(text);
        }
        catch (Exception e)
        {
            mError.onImportantTaskFailed(e, R.string.activity_general_action_error);
        }
        command_TextEdit(v);
    }
    
    public void command_TextEdit(View v)
    {
        try
        {
            if (mOverlay.mSelection instanceof TextFrame)
            {
                TextFrame text = (TextFrame) mOverlay.mSelection;
                Intent intent = startEditor(EDITOR_TYPE_TEXT);
                intent.putExtra(EXTRA_EDITED_OBJECT, ObjectHeap
                        .putObject(text));
                Toast.makeText(this, R.string.opening_text_editor,
                        Toast.LENGTH_SHORT).show();
                startActivityForResult(intent, R.string.ACTIVITY_EDIT_TEXT);
            }
        }
        catch (Exception e)
        {
            mError.onImportantTaskFailed(e, R.string.activity_init_sub_window);
        }
    }    

    public void command_PageNext(View v)
    {
        try
        {
            // On the last page, a new page is appended only when the current page has content, so
            // paging forward cannot pile up empty pages.
            if (mCurrentPageNumber == mBook.getPageCount() - 1)
            {
                if (!mCurrentPage.isEmpty())
                {
                    addPage(mBook.getPageCount());
                }
            }
            else
            {
                mCurrentPageNumber++;
                initPage();
            }
        }
        catch (Exception e)
        {
            mError.onImportantTaskFailed(e, R.string.activity_general_action_error);
        }
    }  

    public void command_PagePrev(View v)
    {
        try
        {
            // Ignored on the first page.
            if (mCurrentPageNumber > 0)
            {
                mCurrentPageNumber--;
                initPage();
            }
        }
        catch (Exception e)
        {
            mError.onImportantTaskFailed(e, R.string.activity_general_action_error);
        }
    }  
    
    public void command_PageAddFrame(View v)
    {
        // Clearing the selection makes onPictureTaken create a new centred frame instead of
        // filling a selected one.
        mOverlay.select(null);
        command_FramePickContent(v);
    }

    public void command_PageTakePicture(View v)
    {
        // Same reason as command_PageAddFrame: no selection, so the photo goes into a new frame.
        mOverlay.select(null);
        startTakePicture();
    }

    public void command_SetWallpaper(View v)
    {
        try
        {
            // delete old wallpaper
            File dataPath = getFilesDir();
            // Deletes wallpaper_1.jpg, wallpaper_2.jpg and so on, stopping at the first missing
            // number. convertToJpg then writes the pages under the same pattern.
            int i = 1;
            while (true)
            {
                File wallpaperFile = new File(dataPath, String.format("wallpaper_%d.jpg", i));
                if (!wallpaperFile.exists()) break;
                wallpaperFile.delete();
                ++i;
            }

            Runnable after = new Runnable()
            {
                public void run()
                {
                    showWallpaperHint();
                }
            };
            
            convertToJpg(getFilesDir(), "wallpaper_%d.jpg", R.string.converting_to_wallpaper, after);            
        }
        catch (Exception e)
        {
            mError.onImportantTaskFailed(e, R.string.activity_convert_wallpaper);
        }
    }
    
    private void showWallpaperHint()
    {
        try
        {
            // explain how to activate wallpaper feature
            WallpaperManager wpm = WallpaperManager.getInstance(this);
            WallpaperInfo current = wpm.getWallpaperInfo();
            // If the active live wallpaper comes from this package, it is sent a "refresh"
            // command. Otherwise a dialog explains the setup and opens the live wallpaper chooser.
            if (current != null && current.getPackageName().equals(getPackageName()))
            {
                wpm.sendWallpaperCommand(null, "refresh", 0, 0, 0, null);
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.set_wallpaper_hint);
                builder.setNeutralButton(R.string.ok,                
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                Intent intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                                dialog.dismiss();
                                startActivityForResult(intent, R.string.ACTIVITY_SET_WALLPAPER);
                            }
                            catch(Exception e)
                            {
                                mError.onImportantTaskFailed(e, R.string.activity_init_sub_window); 
                            }
                        }
                    });
                builder.show();
            }
        }
        catch (Exception e)
        {
            mError.onImportantTaskFailed(e, R.string.activity_init_sub_window);
        }
    }
    
    public void command_SaveJpg(View v)
    {
    	// Files are named "<title>_<n>.jpg" in the data path. The toast shows the pattern with *
    	// in place of the number, such as ".../Holiday_*.jpg".
    	final File dataPath = getDataPath();
    	final String name = mBook.getTitle();
        Runnable after = new Runnable() {
			public void run() {
				String outFile = dataPath + File.separator + name + "_*.jpg";
				String message = String.format(getString(R.string.notification_save_jpg), outFile); 
		        Toast.makeText(PhotoBookEditor.this, message, Toast.LENGTH_LONG).show();
				
			}
		};
	    convertToJpg(dataPath, name + "_%d.jpg", R.string.converting_to_jpg, after);            
    }

    private void convertToJpg(final File basePath, final String fileNamePattern, int messageId, final Runnable after)
    {
        // The page count is captured before execute, so the loop covers the pages that existed at
        // the start. Each page asks getUniqueFile for a new name.
        final int pageCount = mBook.getPageCount();
        final AutoProgressDialog progressDialog = getProgressDialog(pageCount, messageId);
    	progressDialog.execute(new Runnable()
    	{
    		public void run()
    		{
    			for (int pageNumber = 0; pageNumber < pageCount; ++pageNumber)
    			{
    				try
    				{
    					File outFile = getUniqueFile(basePath, fileNamePattern);
    					Page p = mBook.getPage(pageNumber);
    					// Empty pages produce no file but still advance the progress bar, so
    					// progress is counted against pageCount.
    					if (!p.isEmpty())
    					{
    						Bitmap b = p.toBitmap(true);
    						OutputStream outStream = new FileOutputStream(outFile);
    						// JPEG quality 50. A media scan is then scheduled for the file.
    						b.compress(Bitmap.CompressFormat.JPEG, 50, outStream);			
    						b.recycle();
    						outStream.close();
    						MediaScannerHelper.getInstance().scheduleScan(PhotoBookEditor.this,
    								outFile.getAbsolutePath());
    					}
    					progressDialog.incrementProgressBy(1);
                    }
    				catch (Exception e)
    				{
    					// The first failure is posted as an error and stops the loop, so later
    					// pages are not exported.
    					mError.postImportantError(e, R.string.activity_save_jpg, null);
    					break;
    				}
    			}
    		}
    	}, after);
    }
    
    
    public void command_Send(View v)
    {
        try
        {
            // The PDF always goes to "photobook.pdf" in the data path, replacing the one from the
            // last send. The writer and stream stay open until the afterwards Runnable closes them
            // and hands the file Uri to an ACTION_SEND chooser.
            final File pdfFile = new File(getDataPath(), "photobook.pdf");
            final OutputStream pdfStream = new FileOutputStream(pdfFile);
            final PdfWriter pdf = new PdfWriter(pdfStream);
            convertToPdf(pdf, new Runnable()
            {
                public void run()
                {
                    try
                    {
                        pdf.close();
                        pdfStream.close();

                        Uri u = Uri.fromFile(pdfFile);
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "sending: photo book");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, u);
                        sendIntent.setType("application/pdf");
                        startActivity(Intent.createChooser(sendIntent, "Send mail..."));                        
                    }
                    catch (IOException e)
                    {
                        mError.onImportantTaskFailed(e, R.string.activity_init_sub_window);
                    }
                }
            });
        }
        catch (IOException e)
        {
            mError.onImportantTaskFailed(e, R.string.activity_convert_pdf);
        }
    }
    
    private void convertToPdf(final PdfWriter pdf, final Runnable afterwards)
    {
        final int pageCount = mBook.getPageCount();
        // The progress maximum is one step more than the page count.
        final AutoProgressDialog progressDialog = getProgressDialog(pageCount + 1, R.string.converting_to_pdf);
    	progressDialog.execute(new Runnable()
    	{
    		public void run()
    		{
    			try
    			{
    			    // bitmaps
    			    for (int pageNumber = 0; pageNumber < pageCount; ++pageNumber)
    			    {
	                    Page p = mBook.getPage(pageNumber);
	                    // Only the last page is skipped when empty, such as the blank page added
	                    // by paging past the end. Empty pages elsewhere are still written, so the
	                    // PDF keeps the book's page order.
	                    if (pageNumber != pageCount - 1 || !p.isEmpty())
	                    {
                            Bitmap b = p.toBitmap(true);
                            // One temp JPEG is reused for every page and deleted in finally, even
                            // when embedding fails.
                            File tempFile = new File(getFilesDir(), "pagebitmap.jpg");
                            OutputStream tempStream = new FileOutputStream(tempFile);
                            try
                            {
                                b.compress(Bitmap.CompressFormat.JPEG, 50,
                                        tempStream);
                                tempStream.close();
                                // Images are named by page index ("im0", "im1", …). embedJpeg
                                // receives the bitmap's pixel size. placeBitmap and writePage use
                                // the page size, and writePage takes the content string that
                                // placeBitmap returns.
                                String bitmapName = String.format("im%d", pageNumber);
                                pdf.embedJpeg(bitmapName, tempFile
                                        .getAbsolutePath(), b.getWidth(), b
                                        .getHeight());
                                b.recycle();
                                String content = pdf.placeBitmap(bitmapName, 0,
                                        0, p.getWidth(), p.getHeight());
                                pdf.writePage(p.getWidth(), p.getHeight(),
                                        content);
                                progressDialog.incrementProgressBy(1);
                            }
                            finally
                            {
                                if (tempFile != null) tempFile.delete();
                            }
	                    }
    			    }
                    // Hook for subclasses, called after every page bitmap has been written and
                    // before the afterwards Runnable closes the writer.
                    writeFinalPage(pdf);
    			}
    			catch (Exception e)
    			{
                    mError.postImportantError(e, R.string.activity_convert_pdf, null);
    			}
    		}
    	}, afterwards);
    }
    
    /**
     * Does nothing by default, so the PDF holds only the page images.
     */
    protected void writeFinalPage(PdfWriter pdf) throws IOException
    {
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionmenu_maineditor, menu);
        return true;
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        // Handles the three export entries here; any other item goes to EditorActivity.
        if (item.getItemId() == R.id.optionMenuWallpaper)
            command_SetWallpaper(null);
        else if (item.getItemId() == R.id.optionMenuSendPdf)
            command_Send(null);
        else if (item.getItemId() == R.id.optionMenuSaveJpg)
            command_SaveJpg(null);
        else
            result = super.onOptionsItemSelected(item);
        return result;
    }

    public PageItem getObjectAt(float x, float y)
    {
        // Hit-testing is delegated to the current page, so items on neighbouring pages cannot be
        // picked.
        return mCurrentPage.getObjectAt(x, y);
    }
    public void onDragBackground(float xorg, float yorg, float xdst, float ydst, int type)
    {
        // The horizontal drag is measured in quarters of the view width (getWidth() / 4 is integer
        // division). On an 800-wide view, dragging from x=500 to x=300 gives 200 / 200 = 1.0. A
        // leftward drag is positive.
        float relative = (xorg - xdst) / (mPageEditor.getWidth() / 4);
        switch (type)
        {
        // dragging in progress
        case RectangleOverlayView.BACKGROUND_DRAG_MOVE:
            // While dragging, the page view follows the finger by the same relative amount.
            mPageEditor.setOffset(relative);
            break;

        // dragging finished
        case RectangleOverlayView.BACKGROUND_DRAG_UP:
            // On release the offset resets. A drag of more than half a quarter width turns the
            // page: a positive drag goes to the next page (which may append one), and a negative
            // drag goes back unless already on the first page.
            mPageEditor.setOffset(0f);
            if (relative > 0.5f)
            {
                command_PageNext(null);
            }
            else if (relative < -0.5f && mCurrentPageNumber > 0)
            {
                command_PagePrev(null);
            }
            break;
        }
    }
    
    public void onSelectionChanged(InteractiveRectangle selection)
    {
        // The toolbar follows the selection type, and the page menu also covers no selection.
        if (selection instanceof PictureFrame)
        {
            setToolbar(R.layout.framemenu);
        }
        else if (selection instanceof TextFrame)
        {
            setToolbar(R.layout.textmenu);  
        }
        else
        {
            setToolbar(R.layout.pagemenu);
        } 
    }

    public void onLongClick(InteractiveRectangle selection)
    {
        // Long click opens the text editor for text frames, the border editor for picture frames,
        // and page settings for anything else.
        if (selection instanceof TextFrame)
        {
            command_TextEdit(null);
        }
        else if (selection instanceof PictureFrame)
        {
            command_FrameStyle(null);
        }
        else
        {
            command_PageSettings(null);
        }            
    }

    public void onItemFirstMove(InteractiveRectangle selection)
    {
        // The first move of an item raises it to the top of the page order. The cast expects every
        // selection passed here to be a PageItem.
        mCurrentPage.moveToTop((PageItem) selection);
    }
}
