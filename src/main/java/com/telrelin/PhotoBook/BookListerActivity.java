/*
 * Lists the ".xml" files in the app's private files directory as rows of book title, modification
 * date, page count and thumbnail. Each time the activity resumes, initBookList runs getBooks under
 * a progress dialog and then installs a BookAdapter over the result. When mShowCreate is set, a
 * null entry at the front of mBooks stands for a "new book" row, and the adapter draws it
 * specially. Taps and long presses on a row are passed on to command_Edit and command_Rename with
 * the row view. The row view's tag holds the BookInfo, or null for the create row.
 */
package com.telrelin.PhotoBook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrelin.Serialization.DataException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class BookListerActivity extends EditorActivity implements FilenameFilter {
    /**
     * A summary of one book file, built once and shown by the adapter.
     */
    protected class BookInfo {
        final String mFilePath;
        final Date mLastModified;
        final int mPageCount;
        final String mTitle;
        Bitmap mThumbnail;
        
        /**
         * A failure from loadBook propagates to getBooks, which skips the file. Thumbnail failures
         * are only reported, and a stock image takes their place.
         */
        BookInfo(File bookFile) throws DataException, IOException {
            mFilePath = bookFile.toString();
            mLastModified = new Date(bookFile.lastModified());
            
            Book b = loadBook(mFilePath);
            mTitle = b.getTitle();
            mPageCount = b.getPageCount();

            // A stored thumbnail is reused when present. Otherwise one is generated from the
            // loaded book and saved beside it.
            mThumbnail = loadThumbnail(mFilePath);
            if (mThumbnail == null) {
                try {
                    mThumbnail = saveThumbnail(b, mFilePath);
                } catch (Exception e) {
                    mError.onNonEssentialTaskFailed(e, R.string.activity_create_thumbnail);
                    // A failure here falls back to the bundled book drawable, so the row still has
                    // an image.
                    mThumbnail = BitmapFactory.decodeResource(getResources(), R.drawable.book);
                }
            }
        }
        
    }
    
    /**
     * Reads from mBooks at the moment each call is made, so replacing that list changes what the
     * adapter reports.
     */
    class BookAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mBooks.size();
        }

        @Override
        public Object getItem(int index) {
            // Returns null both past the end and for the create row's null entry.
            return index < mBooks.size() ? mBooks.get(index) : null; 
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            
            if (convertView == null) {
                // Inflates a new row only when the list has none to recycle. Otherwise every field
                // below is overwritten for this position.
                view = getLayoutInflater().inflate(R.layout.bookinfo, null);
            } else {
                view = convertView;
            }
            
            BookInfo info = mBooks.get(position);
            DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
            // The row and its delete button both carry the BookInfo as their tag, so the command
            // handlers can tell which book was chosen.
            view.setTag(info);
            
            View deleteButton = view.findViewById(R.id.delete);
            ImageView thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
            deleteButton.setTag(info);
            
            if (info != null) {                
                ((TextView) view.findViewById(R.id.title)).setText(info.mTitle);
                ((TextView) view.findViewById(R.id.date)).setText(sdf.format(info.mLastModified));
                ((TextView) view.findViewById(R.id.pageCount)).setText(String.format(getString(R.string.pagecount_string), info.mPageCount));
                thumbnail.setImageBitmap(info.mThumbnail);
                // The delete button is hidden for every book row when mShowDelete is false, and it
                // is always hidden on the create row.
                deleteButton.setVisibility(mShowDelete ? View.VISIBLE : View.INVISIBLE);
                // A clickable row would consume the touch itself. Leaving it non-clickable lets
                // the ListView's item listeners set in onCreate receive taps.
                view.setClickable(false);
                view.setLongClickable(false);
            } else {
                ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.newbook_button_text));
                ((TextView) view.findViewById(R.id.date)).setText(getString(R.string.newbook_button_subtext1));
                ((TextView) view.findViewById(R.id.pageCount)).setText(getString(R.string.newbook_button_subtext2));
                thumbnail.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.book));
                deleteButton.setVisibility(View.INVISIBLE);
            }
            
            return view;
        }
    }
    
    private BookAdapter mAdapter;
    private ListView mList;
    
    protected List<BookInfo> mBooks = new ArrayList<BookInfo>();
    private List<BookInfo> mLoadedBooks; // loaded in the background, shown on the UI thread
    protected boolean mShowDelete = true;
    protected boolean mShowCreate = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure during setup is reported as an essential failure instead of being thrown.
        try {
            super.onCreate(savedInstanceState);
        
            setTitle(R.string.startscreen_title);
            
            setContentView(R.layout.startscreen);
            mList = (ListView)findViewById(R.id.bookList);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    command_Edit(view);
                }
            });
            
            mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    command_Rename(view);
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
        }         
        catch (Exception e) {
            mError.onEssentialTaskFailed(e, R.string.activity_init_main_window);
        }
    }
    
    public void command_Edit(View v) {
        // Method intentionally empty.
    }
    
    public void command_Rename(View v) {
        // Method intentionally empty.
    }

    @Override
    protected void onResume()
    {
        super.onResume();
            
        // Rebuilding here means files added, renamed or deleted while the activity was away appear
        // on return.
        initBookList();
    }
    
    @Override
    public void onBackPressed() {
        finish();
    }
    
    protected void initBookList() {
        try {
            // Fill list with book file possibilities.
            final File path = getFilesDir();
            // The activity itself is the filter, so only names ending in ".xml" are returned.
            final String[] bookFiles = path.list(this);
            
            // The dialog's maximum is the number of files, matching the one-step increment per
            // file in getBooks.
            final AutoProgressDialog dialog = getProgressDialog(bookFiles.length, R.string.loading);
            dialog.execute(new Runnable() {
                @Override
                public void run() {
                    // The first runnable only fills mLoadedBooks. mBooks and the list view are
                    // left alone until the second runnable runs.
                    mLoadedBooks = getBooks(path, bookFiles, dialog);
                }
            }, new Runnable() {
                public void run() {
                    // The adapter is created after the list is swapped in, so it never sees a
                    // half-built list.
                    mBooks = mLoadedBooks;
                    mAdapter = new BookAdapter();
                    mList.setAdapter(mAdapter);
                }
            });
        } catch (Exception e) {
            mError.onEssentialTaskFailed(e, R.string.activity_list_photobooks);
        }
    }
    
    /**
     * Builds the list that the adapter shows, and returns it even when bookFiles is null. A file
     * that fails to load is reported and skipped, so the result can hold fewer books than there
     * are files.
     */
    List<BookInfo> getBooks(File path, String[] bookFiles, AutoProgressDialog dialog) {
        List<BookInfo> books = new ArrayList<BookInfo>();
        if (mShowCreate) {
            // Placed first so the create row appears at the top.
            books.add(null); // Null is the create item.
        }
        
        if (bookFiles != null) {
            for (int i = 0; i < bookFiles.length; i++) {
                try {
                    if (dialog != null) {
                        // Advanced before the load, so progress also counts files that go on to
                        // fail.
                        dialog.incrementProgressBy(1);
                    }
                    
                    File bookFile = new File(path,bookFiles[i]);
                    books.add(new BookInfo(bookFile));
                } catch (Exception e) {
                    mError.onNonEssentialTaskFailed(e, R.string.activity_load_xml);
                }
            }
        }
        
        return books;
    }
    
    
    /**
     * Matches on the name suffix only; case matters, so ".XML" is not listed.
     */
    public boolean accept(File dir, String filename) {
        return filename.endsWith(".xml");
    }
}
