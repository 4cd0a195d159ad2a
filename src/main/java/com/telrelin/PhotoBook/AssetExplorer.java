/*
 * Grid activity for picking a background asset. Clicking a tile stores the asset with ObjectHeap
 * and returns the resulting key under EXTRA_EDITED_OBJECT with RESULT_OK, then finishes; back
 * press goes to command_Cancel instead.
 */
package com.telrelin.PhotoBook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

public abstract class AssetExplorer extends AssetExplorerBase {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Must run before the listener is set, because the base setContentView is what looks
            // up mGrid and fills it from getAssetList.
            setContentView(R.layout.asset_explorer);
            mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Asset a = (Asset) parent.getItemAtPosition(position);
                    Intent i = new Intent();
                    i.putExtra(EXTRA_EDITED_OBJECT, ObjectHeap.putObject(a));
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
            });
        } catch (Exception e) {
            // Any exception during setup, including one from the grid lookup, is passed to mError
            // with the window-init message string.
            mError.onEssentialTaskFailed(e, R.string.activity_init_main_window);
        }
    }

    @Override
    public void onBackPressed() {
        command_Cancel(null);
    }

    @Override
    protected Intent startEditor(int editorType) {
        return null;
    }

    @Override
    List<? extends Asset> getAssetList() {
        return ThemeManager.getBackgrounds();
    }
}
