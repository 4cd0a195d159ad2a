package com.telrelin.PhotoBook.Free;

import android.content.Intent;
import android.view.View;

import com.telrelin.PhotoBook.HelpActivity;

public class HelpActivityFree extends HelpActivity {
    /**
     * Get the intent for the requested editor activity of the free version
     */
    @Override
    protected Intent startEditor(int target) {
        return StartScreenFree.getEditor(this, target);
    }

    /**
     * Open the full version in the app store
     */
    public void command_Buy(View v) {
        try {
            FreeVersionLimitationNotification.openFullVersion(this);
            finish();
        } catch (Exception e) {
            mError.onImportantTaskFailed(e, R.string.activity_help_website);
        }
    }
}
