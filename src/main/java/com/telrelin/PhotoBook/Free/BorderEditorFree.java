package com.telrelin.PhotoBook.Free;

import android.content.Intent;

import com.telrelin.PhotoBook.BorderEditor;

public class BorderEditorFree extends BorderEditor {
    /**
     * Get the intent for the requested editor activity of the free version
     */
    @Override
    protected Intent startEditor(int target) {
        return StartScreenFree.getEditor(this, target);
    }
}
