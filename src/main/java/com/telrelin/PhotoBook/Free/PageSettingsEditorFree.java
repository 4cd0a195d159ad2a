package com.telrelin.PhotoBook.Free;

import android.content.Intent;

import com.telrelin.PhotoBook.PageSettingsEditor;

public class PageSettingsEditorFree extends PageSettingsEditor {
    /**
     * Get the intent for the requested editor activity of the free version
     */
    @Override
    protected Intent startEditor(int target) {
        return StartScreenFree.getEditor(this, target);
    }
    
    /**
     * Set the dialog view using the layout to include the advertisement
     */
    @Override
    public void setContentView(int ignored) {
        super.setContentView(R.layout.pagesettingsdialog_ads);
    }
}
