/*
 * Shared base for asset-picking activities. setContentView loads the subclass's asset list and
 * binds it to the gridview through ImageAdapter, which renders each asset's icon as a tile of
 * fixed width.
 */
package com.telrelin.PhotoBook;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.List;

public abstract class AssetExplorerBase extends EditorActivity {

    private List<? extends Asset> mAssets;
    protected GridView mGrid;

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // The list is fetched once per setContentView call; the adapter reads mAssets directly, so
        // it is assigned before the adapter is attached.
        mAssets = getAssetList();
        mGrid = (GridView)findViewById(R.id.gridview);
        mGrid.setAdapter(new ImageAdapter());
    }

    abstract List<? extends Asset> getAssetList();

    protected class ImageAdapter extends BaseAdapter {
        public int getCount() {
            return mAssets.size();
        }

        public Object getItem(int index) {
            // Indices past the end yield null, which getView skips.
            return index < mAssets.size() ? mAssets.get(index) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view;
            if (convertView == null) {
                view = new ImageView(AssetExplorerBase.this);
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            } else {
                view = (ImageView) convertView;
            }
            Asset item = (Asset)getItem(position);
            if (item != null) {
                try {
                    Bitmap icon = item.getIcon();
                    int width = Asset.getIconSize();
                    // Keeps the icon's aspect ratio at a fixed width; for example, a 200x100 icon
                    // at width 80 gives height 40, using integer division.
                    int height = (icon.getHeight() * width / icon.getWidth());
                    view.setLayoutParams(new AbsListView.LayoutParams(width, height));
                    view.setImageDrawable(new BitmapDrawable(icon));
                } catch (Exception e) {
                    e.printStackTrace();
                    view.setImageDrawable(null);
                }
            }
            return view;
        }

    }
}
