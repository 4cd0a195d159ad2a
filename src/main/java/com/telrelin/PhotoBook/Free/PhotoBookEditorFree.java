/*
 * Free-edition photo book editor that sends editor launches to the free activities, stops page
 * insertion at four pages with a limitation dialog, and appends a full-page advertisement image as
 * the last PDF page.
 */
package com.telrelin.PhotoBook.Free;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.telrelin.PdfWriter.PdfWriter;
import com.telrelin.PhotoBook.PhotoBookEditor;

import java.io.IOException;

public class PhotoBookEditorFree extends PhotoBookEditor {
    static final int DIALOG_MAX_PAGES_REACHED = 302;
    
    /**
     * Get the intent for the requested editor activity of the free version
     */
    @Override
    protected Intent startEditor(int target) {
        return StartScreenFree.getEditor(this, target);
    }
    
    /**
     * Limit the number of pages the free version allows
     */
    @Override
    protected void addPage(int pos) throws Exception {
        // Counts pages before inserting, so a book can hold four pages; a fifth attempt shows the
        // dialog instead.
        if (mBook.getPageCount() < 4) {
            super.addPage(pos);
        } else {
            this.showDialog(DIALOG_MAX_PAGES_REACHED);
        }
    }
    
    /**
     * Create various dialogs used by this activity
     */
    @Override 
    protected Dialog onCreateDialog(int id) {
        return (id == DIALOG_MAX_PAGES_REACHED ? new FreeVersionLimitationNotification(this, R.string.max_pages_title, R.string.max_pages_message) :
                super.onCreateDialog(id));
    }
    
    /**
     * Add an advertisement to the final page
     */
    @Override
    protected void writeFinalPage(PdfWriter pdf) throws IOException {
        try {
            final AssetManager am = this.getAssets();
            final AssetFileDescriptor afd = am.openFd("advertisement.jpg");
            final long length = afd.getLength();
            
            // Zero or -1 (length unknown) skips the advertisement page entirely.
            if (length != 0 && length != -1) {
                // The image is registered as "ad" at 480 by 800 pixels, then drawn from the origin
                // at the full page size.
                pdf.embedJpeg("ad", afd.createInputStream(), length, 480, 800);
                final float w = mBook.getWidth(), h = mBook.getHeight();
                String content = pdf.placeBitmap("ad", 0, 0, w, h);
                pdf.writePage(w, h, content);
            }
        } catch (final Exception exc) {
            // Any failure is reported as non-essential, so the PDF is kept without the
            // advertisement page.
            mError.onNonEssentialTaskFailed(exc, R.string.activity_convert_pdf);
        }
    }
}
