package com.telrelin.PhotoBook;

import static com.telrelin.PhotoBook.AppTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telrelin.PhotoBook.Free.FreeVersionLimitationNotification;
import com.telrelin.PhotoBook.Free.PhotoBookEditorFree;
import com.telrelin.PhotoBook.Free.StartScreenFree;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start screen: the list of books, creating, opening, renaming and deleting them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    /**
     * Each call to start() replaces both fields with a fresh activity and its list.
     */
    private StartScreenFree mStart;
    private ListView mList;

    /**
     * Each call builds a new activity over the same files directory, so a second call stands for a
     * later start of the app with the books left by the first.
     */
    private void start() throws InterruptedException {
        mStart = Robolectric.buildActivity(StartScreenFree.class).setup().get();
        settle();
        mList = (ListView) mStart.findViewById(R.id.bookList);
    }

    /**
     * A null convert view makes the adapter inflate a new row that is not attached to the list.
     * Position 0 is the create row; books start at position 1.
     */
    private View item(int position) {
        return mList.getAdapter().getView(position, null, mList);
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    private File sample() {
        return new File(mStart.getFilesDir(), "example1.xml");
    }

    @Test
    public void firstStartInstallsTheSampleBookOnceAndListsIt() throws Exception {
        start();
        assertTrue(sample().exists());
        assertEquals(ThemeManager.getVersion(),
                PreferenceManager.getDefaultSharedPreferences(mStart).getInt("installedVersion", 0));
        // One create row plus the sample book.
        assertEquals(2, mList.getAdapter().getCount());
        assertEquals(mStart.getString(R.string.newbook_button_text), text(item(0), R.id.title));
        View book = item(1);
        assertEquals("Example", text(book, R.id.title));
        assertEquals("2 pages", text(book, R.id.pageCount));
        assertFalse(text(book, R.id.date).isEmpty());
        BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) book.findViewById(R.id.thumbnail)).getDrawable();
        assertTrue(thumbnail.getBitmap().getWidth() > 0);
        assertTrue(new File(mStart.getFilesDir(), "example1_thumb.png").exists());

        // A second start must not install the sample again. A repeat install would show up as
        // example2.xml and a third row.
        start();
        assertFalse(new File(mStart.getFilesDir(), "example2.xml").exists());
        assertEquals(2, mList.getAdapter().getCount());
    }

    @Test
    public void createOpensAnEmptyEditorUntilFourBooksExist() throws Exception {
        start();
        mList.performItemClick(item(0), 0, 0);
        Intent create = shadowOf(mStart).getNextStartedActivity();
        assertEquals(PhotoBookEditorFree.class.getName(), create.getComponent().getClassName());
        assertNull(create.getStringExtra(PhotoBookEditor.EXTRA_FILE_PATH));

        // With example1 this makes four books, which is the limit; the list then has five rows.
        for (int i = 2; i <= 4; i++) {
            Files.copy(sample().toPath(), new File(mStart.getFilesDir(), "example" + i + ".xml").toPath());
        }
        start();
        assertEquals(5, mList.getAdapter().getCount());
        mList.performItemClick(item(0), 0, 0);
        // At the limit the create row starts no activity and shows the limitation dialog instead.
        assertNull(shadowOf(mStart).getNextStartedActivity());
        Dialog limit = ShadowDialog.getLatestDialog();
        assertTrue(limit instanceof FreeVersionLimitationNotification);
        // the message tells the limit that was met: four books
        String message = text(limit.getWindow().getDecorView(), R.id.message);
        assertEquals(mStart.getString(R.string.max_books_message), message);
        assertTrue(message.contains("up to four photo books"));
        // buy: the full version in the app store
        limit.findViewById(R.id.buy).performClick();
        Intent store = shadowOf(mStart).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        assertFalse(limit.isShowing());
    }

    @Test
    public void bookItemOpensTheEditorOnItsFile() throws Exception {
        start();
        // a tap on the book's row, as a finger gives it to the list
        View row = mList.getChildAt(1);
        float y = (row.getTop() + row.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        mList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, y, 0));
        mList.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 20, y, 0));
        // Moves the main looper's clock on so the click the list posts after the touch runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent open = shadowOf(mStart).getNextStartedActivity();
        assertEquals(PhotoBookEditorFree.class.getName(), open.getComponent().getClassName());
        assertEquals(sample().getPath(), open.getStringExtra(PhotoBookEditor.EXTRA_FILE_PATH));
    }

    @Test
    public void longClickRenamesTheBook() throws Exception {
        start();
        View book = item(1);
        // Calls the listener directly; the position and id are both 1 for the first book.
        mList.getOnItemLongClickListener().onItemLongClick(mList, book, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = findEditText(dialog.getWindow().getDecorView());
        assertEquals("Example", edit.getText().toString());
        edit.setText("Holiday");
        // The rename is committed by the Enter key alone, without pressing a dialog button.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        assertEquals("Holiday", text(item(1), R.id.title));
        // The new title must reach the file on disk, not only the row.
        assertEquals("Holiday", mStart.loadBook(sample().getPath()).getTitle());
    }

    /**
     * Depth-first search that returns the first EditText, or null if there is none.
     */
    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void deleteAsksThenRemovesFileAndThumbnail() throws Exception {
        start();
        File thumbnail = new File(mStart.getFilesDir(), "example1_thumb.png");
        assertTrue(thumbnail.exists());
        item(1).findViewById(R.id.delete).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The file is still there while the question is open, so deleting waits for the answer.
        assertTrue(sample().exists());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click before settle().
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertFalse(sample().exists());
        assertFalse(thumbnail.exists());
        // Only the create row is left.
        assertEquals(1, mList.getAdapter().getCount());
    }

    @Test
    public void unreadableBookIsLeftOut() throws Exception {
        start();
        FileOutputStream out = new FileOutputStream(new File(mStart.getFilesDir(), "broken.xml"));
        // Truncated XML that cannot be parsed.
        out.write("<Book id=".getBytes());
        out.close();
        start();
        // The broken file is skipped rather than ending the listing, so the count stays at 2.
        assertEquals(2, mList.getAdapter().getCount());
        assertEquals("Example", text(item(1), R.id.title));
    }
}
