/*
 * Edits the page settings of a book that another activity passes in through ObjectHeap under an id
 * in the launching intent. The pages are shown as low-resolution thumbnails in a Gallery, and
 * tapping one makes it the current page. The background picture, background color and delete
 * commands all act on that current page index. Ok puts the edited book back on the heap and
 * returns its new id as the activity result.
 */
package com.telrelin.PhotoBook;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

public abstract class PageSettingsEditor extends EditorActivity 
{
	public static final String EXTRAS_PAGE_NUMBER = "pageNumber";
	
	private Book mBook;
	private Gallery mGallery;
	private ImageAdapter mAdapter;
	private int mCurrentPageNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		try 
		{
			super.onCreate(savedInstanceState);
	        setContentView(R.layout.pagesettingsdialog);
	        Intent data = getIntent();
	        // The book is read from ObjectHeap by the id in the intent, and the optional page
	        // number picks the page selected at start.
	        mBook = (Book)ObjectHeap.getObject(data.getIntExtra(EXTRA_EDITED_OBJECT, 0));
	        mCurrentPageNumber = data.getIntExtra(EXTRAS_PAGE_NUMBER, 0);
	        mTipView.setTipList(this, R.array.tipListPageSettings);
	        mGallery = (Gallery) findViewById(R.id.gallery);
	        mAdapter = new ImageAdapter();
	        mGallery.setAdapter(mAdapter);
	        mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        	{
			        public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		        	{
		        		// Only the index changes here; later commands read it to choose their
		        		// page.
		        		mCurrentPageNumber = position;
		            }
	            });
	        mGallery.setSelection(mCurrentPageNumber);
	        setToolbar(R.layout.pagesettingsdialog_main_toolbar);
		} 
		catch (Exception e)
        {
        	// Any failure during setup goes to the error handler with the main-window init
        	// message.
        	mError.onEssentialTaskFailed(e, R.string.activity_init_main_window);
        }
    }
	
	@Override
	protected void onPictureTaken(BitmapClip bmp)
	{
		// The picked clip is sized to the book's page dimensions before it becomes the current
		// page's background.
		bmp.setSize(mBook.getWidth(), mBook.getHeight());
		mBook.getPage(mCurrentPageNumber).setBackgroundImage(bmp);
	} 
	
	public void command_SelectBackground(View v) 
	{
		startSelectPicture(true);
	}
	
	@Override
	public void command_Ok(View v) 
	{
		Intent data = new Intent();
	    // The book goes back to ObjectHeap under a new id, mirroring how it was read in onCreate.
	    data.putExtra(EXTRA_EDITED_OBJECT, ObjectHeap.putObject(mBook));
	    setResult(RESULT_OK, data);
	    finish();
	}
	
	public void command_Color(View v)
	{
		final Page page = mBook.getPage(mCurrentPageNumber);
		startSelectColor(new ColorPickerDialog.Callback()
			{
				@Override
				public void onColorChanged(int color) 
				{
					// A chosen color clears any background image, so the color takes its place.
					page.setBackgroundImage(null);
					page.setBackgroundColor(color);
				}

				@Override
				public int getInitialColor() 
				{
					return page.getBackgroundColor();
				}
			});
	}
	
	public void command_Delete(View v)
	{
	   confirmAction(R.string.confirm_page_delete, new Runnable() 
		   { 
			   @Override
			   public void run() 
			   { 
				   mBook.deletePage(mCurrentPageNumber);
				   // Keeps the index valid after deletion: with 5 pages, deleting index 4 leaves 4
				   // pages and min(4, 3) gives 3; deleting the only page gives min(0, -1) = -1,
				   // which max lifts to 0.
				   mCurrentPageNumber = Math.max(Math.min(mCurrentPageNumber, mBook.getPageCount() - 1), 0);
				   mAdapter.notifyDataSetChanged();
				   Toast.makeText(PageSettingsEditor.this, R.string.page_deleted, Toast.LENGTH_SHORT).show();
			   }
		   });
	}

	public class ImageAdapter extends BaseAdapter 
	{
	    final int mGalleryItemBackground;
	    private int mItemHeight;
	    private int mItemWidth;
	    private int mPadding;

	    public ImageAdapter() 
	    {
	        TypedArray attr = obtainStyledAttributes(R.styleable.gallery);
	        mGalleryItemBackground = attr.getResourceId(
	                R.styleable.gallery_android_galleryItemBackground, 0);
	        attr.recycle();
	        mPadding = Math.round(8 * ThemeManager.getScale());
	        mItemWidth = Math.round(140 * ThemeManager.getScale());
	        // The height keeps the page aspect ratio inside the padding; at scale 1 with a 600 by
	        // 800 book, (140 - 16) * 800 / 600 is about 165, plus 16 gives 181.
	        mItemHeight = Math.round((mItemWidth - mPadding * 2) * mBook.getHeight() / mBook.getWidth()) + mPadding * 2;
	    }

	    public int getCount() 
	    {
	        return mBook.getPageCount();
	    }

	    public Object getItem(int position) 
	    {
	        return mBook.getPage(position);
	    }

	    public long getItemId(int position) 
	    {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        ImageView i = (ImageView)convertView;
	        if (i == null) 
	        {
	            i = new ImageView(PageSettingsEditor.this);
	            i.setLayoutParams(new Gallery.LayoutParams(mItemWidth, mItemHeight));
	            i.setPadding(mPadding, mPadding, mPadding, mPadding);
	            i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	            i.setBackgroundColor(Color.WHITE);
	        }
	        // A new low-resolution drawable is built on every call, including recycled views, so
	        // thumbnails follow page edits after notifyDataSetChanged.
	        ContentDrawable cd = new ContentDrawable(mBook.getPage(position), parent, mBook.getWidth(), mBook.getHeight());
	        cd.setQuality(DrawableContent.DRAW_FORCE_LOW_RES);
	        i.setImageDrawable(cd);
	        return i;
	    }
	}
}
