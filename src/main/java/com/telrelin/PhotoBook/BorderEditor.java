/*
 * Edits the border style and border colour of one Frame, which is looked up by the integer id
 * passed in the intent. All choices are applied to a preview snapshot, shown at the origin and
 * unrotated. They are copied back to the real frame only by command_Ok, so leaving without it
 * leaves the frame unchanged. The asset grid lists the themes' borders, and command_Color opens a
 * picker bound to the preview's colour.
 */
package com.telrelin.PhotoBook;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.List;

public abstract class BorderEditor extends AssetExplorerBase {

    private Frame mFrame;
    private Frame mPreviewFrame;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            
            // Retrieve the frame we will be editing.
            Intent i = getIntent();
            int id = i.getIntExtra(EXTRA_EDITED_OBJECT, 0);        
            // The id must refer to a Frame that is still registered; otherwise the cast or the
            // snapshot call fails and the catch below reports it.
            mFrame = (Frame) ObjectHeap.getObject(id);
            mPreviewFrame = (Frame) mFrame.takeSnapshot(UndoEngine.SNAPSHOT_DEFAULT);
    
            // Setup image.
            setContentView(R.layout.borderpickerdialog);
            mTipView.setTipList(this, R.array.tipListFrameEditor);
            
            ImageView preview = (ImageView) findViewById(R.id.preview);
            
            final float width = mPreviewFrame.getRect().width();
            final float height = mPreviewFrame.getRect().height();
            // Keeps the frame's size but moves it to the origin and clears its angle, so it fills
            // the preview drawable of the same size.
            mPreviewFrame.setRect(0, 0, width, height);
            mPreviewFrame.setAngle(0);
            
            preview.setImageDrawable(new ContentDrawable(mPreviewFrame, preview, width, height));
    
            setToolbar(R.layout.borderpickerdialog_main_toolbar);
            mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    BorderStyle border = (BorderStyle)parent.getItemAtPosition(position);
                    mPreviewFrame.setBorder(border);
                    
                    // Picking a border applies that border's default colour unless the default is
                    // transparent; then the current colour is kept. If the result is still
                    // transparent, white is used, so that a border never ends up invisible. For
                    // example, a border with default 0 on a frame coloured transparent ends up
                    // white.
                    int defaultColor = border.getDefaultColor();
                    
                    if (defaultColor != Color.TRANSPARENT) {
                        mPreviewFrame.setBorderColor(defaultColor);
                    }
                    
                    if (mPreviewFrame.getBorderColor() == Color.TRANSPARENT) {
                        mPreviewFrame.setBorderColor(Color.WHITE);
                    }
                }            
            });
        } catch (Exception e) {
            mError.onEssentialTaskFailed(e, R.string.activity_init_main_window);
        }
    }
    
    @Override
    List<? extends Asset> getAssetList() {
        return ThemeManager.getBorders();
    }

    @Override
    public void command_Ok(View v) {
        // Only the border and its colour are copied back; the rect and angle changed for the
        // preview stay on the preview.
        mFrame.setBorder(mPreviewFrame.getBorder());
        mFrame.setBorderColor(mPreviewFrame.getBorderColor());
        
        super.command_Ok(v);
    }
    
    public void command_Color(View v) {
        // The picker starts from the preview's current colour, and each change is applied to the
        // preview straight away.
        startSelectColor(new ColorPickerDialog.Callback() {
            @Override
            public void onColorChanged(int color) {
                mPreviewFrame.setBorderColor(color);
            }
            
            @Override
            public int getInitialColor() {
                return mPreviewFrame.getBorderColor();
            }
        });
    }
    
}
