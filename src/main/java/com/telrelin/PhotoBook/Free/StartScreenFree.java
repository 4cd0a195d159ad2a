package com.telrelin.PhotoBook.Free;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telrelin.PhotoBook.BookListerActivity;
import com.telrelin.PhotoBook.StartScreen;
import com.mobclix.android.sdk.Mobclix;

public class StartScreenFree extends StartScreen {
    /**
     * Kept distinct from PhotoBookEditorFree.DIALOG_MAX_PAGES_REACHED (302).
     */
    static final int DIALOG_MAX_BOOKS_REACHED = 301;
    
    /**
     * Initiate MobClix support
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Runs after super.onCreate so the activity is fully initialised first.
        Mobclix.onCreate(this);
    }

    /**
     * Limit the number of books the free version allows
     */
    @Override
    public void command_Edit(View v) {
        final BookListerActivity.BookInfo info = (BookListerActivity.BookInfo) v.getTag();
        
        // Only views without a BookInfo tag are blocked, and only once 5 or more books exist.
        // Tagged views always reach the base handler.
        if (info == null && mBooks.size() >= 5)
            this.showDialog(DIALOG_MAX_BOOKS_REACHED);
        else
            super.command_Edit(v);
    }

    /**
     * Set the dialog view using the layout to include the advertisement
     */
    @Override
    public void setContentView(int layout) {
        // Ignores the requested layout and always uses startscreen_ads.
        super.setContentView(R.layout.startscreen_ads);
    }

    /**
     * Get the intent for the requested editor activity of the free version
     */
    @Override
    protected Intent startEditor(int target) {
        return getEditor(this, target);
    }
    
    /**
     * Create a dialog if the maximum number of books allowed has been reached
     */
    @Override 
    protected Dialog onCreateDialog(int id) {
        return (id == DIALOG_MAX_BOOKS_REACHED) ?
            new FreeVersionLimitationNotification(this, R.string.max_books_title, R.string.max_books_message) :
            super.onCreateDialog(id);
    }
    
    /**
     * Get the activity for the given ID
     * @param target The editor type (1 to 7)
     * @return Returns an intent to launch the requested activity, or null for an unknown type
     */
    public static Intent getEditor(Context c, int target) {
        // Stays null for any target not listed, so callers must handle a null intent.
        Intent it = null;
        switch (target) {
        case EDITOR_TYPE_PHOTOBOOK:
            it = new Intent(c, PhotoBookEditorFree.class);
            break;
        case EDITOR_TYPE_BORDER:
            it = new Intent(c, BorderEditorFree.class);
            break;
        case EDITOR_TYPE_PAGESETTINGS:
            it = new Intent(c, PageSettingsEditorFree.class);
            break;
        case EDITOR_TYPE_TEXT:
            it = new Intent(c, TextEditorFree.class);
            break;
        case EDITOR_TYPE_SETTINGS:
            it = new Intent(c, SettingsEditorFree.class);
            break;
        case EDITOR_TYPE_HELP:
            it = new Intent(c, HelpActivityFree.class);
            break;
        case EDITOR_TYPE_ASSET_EXPLORER:
            it = new Intent(c, AssetExplorerFree.class);
            break;
        }
        return it;
    }
}
