/*
 * Drives the editor activity the way a user would. Helper methods build it from an intent, click
 * views by id and send multi-pointer touches straight to the overlay view. They also answer the
 * camera and gallery intents it starts by writing a one-colour JPEG and delivering the result back
 * through onActivityResult. Each test then asserts on the book model in mEditor.mBook, the
 * overlay's selection, which toolbar is shown, dialogs, toasts and the files written under the
 * app's directories. mController is kept so a test can pause, stop and destroy the activity, then
 * open the same book again.
 */
package com.telrelin.PhotoBook;

import static com.telrelin.PhotoBook.AppTestSupport.near;
import static com.telrelin.PhotoBook.AppTestSupport.settle;
import static com.telrelin.PhotoBook.AppTestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrelin.PhotoBook.Free.FreeVersionLimitationNotification;
import com.telrelin.PhotoBook.Free.PhotoBookEditorFree;
import com.telrelin.PhotoBook.Free.TextEditorFree;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The editor screen, driven as a user does: clicks, touches, menus and the results of other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoBookEditorTest {
    /**
     * Kept beside mEditor so a test can run the lifecycle to its end with pause, stop and destroy,
     * then call open again on a saved file.
     */
    private ActivityController<PhotoBookEditorFree> mController;
    private PhotoBookEditorFree mEditor;

    @Before
    public void installMediaStore() {
        AppTestSupport.installMediaStore();
    }

    /**
     * setup() takes the activity through create, start and resume. With a null path the intent has
     * no EXTRA_FILE_PATH, which is the case where the first test expects a new PhotoBook1.xml.
     */
    private void open(String filePath) {
        Intent intent = new Intent();
        if (filePath != null) {
            intent.putExtra(PhotoBookEditor.EXTRA_FILE_PATH, filePath);
        }
        mController = Robolectric.buildActivity(PhotoBookEditorFree.class, intent).setup();
        mEditor = mController.get();
    }

    private void click(int id) {
        // performClick returns false when no click listener ran, so a view without one fails the
        // test here instead of being silently ignored.
        assertTrue(mEditor.findViewById(id).performClick());
    }

    private RectangleOverlayView overlay() {
        return (RectangleOverlayView) mEditor.findViewById(R.id.overlay);
    }

    private void touch(int action, float... xy) {
        // The varargs are x,y pairs, one per finger, so {10, 20, 30, 40} makes two pointers with
        // ids 0 and 1. An odd trailing value is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are both now. The trailing arguments give zero meta and button
        // state, precision 1, device 0, and no edge flags, source or flags. The event is
        // dispatched to the overlay, so x and y are in its coordinates.
        long now = SystemClock.uptimeMillis();
        overlay().dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Take a photo of one colour with the camera button, as the camera app answers. */
    private void takePicture(int color) throws Exception {
        click(R.id.page_take_picture);
        // getNextStartedActivity removes the intent from the started queue, so each helper
        // consumes exactly the intent its own click produced.
        Intent camera = shadowOf(mEditor).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes an 80x60 picture into the URI the editor chose, before the result arrives, as a
        // camera app would.
        writeJpeg(mEditor.getContentResolver().openOutputStream(output), 80, 60, color);
        // The result carries null data, as a camera does when it wrote to EXTRA_OUTPUT itself, so
        // the editor has to read the picture from the URI it passed.
        shadowOf(mEditor).receiveResult(camera, Activity.RESULT_OK, null);
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog, or a dialog with any other title, passes; a latest dialog titled Sorry! fails
        // the step.
        assertTrue(latest == null || !"Sorry!".equals(shadowOf(latest).getTitle()));
    }

    /** Pick a picture of one colour in the gallery, after the button that opened it. */
    private void pickFromGallery(int color, String name) throws Exception {
        // Must be called right after the click that opened the gallery, since it takes that
        // chooser intent and checks the GET_CONTENT intent wrapped inside it.
        Intent chooser = shadowOf(mEditor).getNextStartedActivity();
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        // The picture file is written and its path put into MediaStoreProvider.sPath before the
        // result with the fixed content URI is delivered.
        AppTestSupport.MediaStoreProvider.sPath = writeJpeg(new File(mEditor.getFilesDir(), name), 80, 60, color).getPath();
        shadowOf(mEditor).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
    }

    private int centerColor(Page page) {
        // Renders the whole page with toBitmap(true) and reads its middle pixel, which shows
        // whichever picture the page draws on top at the centre.
        Bitmap bmp = page.toBitmap(true);
        return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
    }

    @Test
    public void newBookIsCreatedWithItsFirstPage() {
        // With no path the editor creates PhotoBook1.xml at once, holding one empty page. The page
        // toolbar is shown and both arrows are hidden, since the single page is empty.
        open(null);
        assertTrue(new File(mEditor.getFilesDir(), "PhotoBook1.xml").exists());
        assertEquals(1, mEditor.mBook.getPageCount());
        assertTrue(mEditor.mBook.getPage(0).isEmpty());
        assertNotNull(mEditor.findViewById(R.id.pagemenu));
        assertEquals(View.INVISIBLE, mEditor.findViewById(R.id.page_prev).getVisibility());
        assertEquals(View.INVISIBLE, mEditor.findViewById(R.id.page_next).getVisibility());
    }

    @Test
    public void unreadableBookIsReportedAndReplacedByANewOne() throws Exception {
        File broken = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "broken.xml");
        // A truncated XML file that cannot be parsed.
        java.nio.file.Files.write(broken.toPath(), "<Book id=".getBytes());
        open(broken.getPath());
        // The dialog message is built from the string naming the step that failed, and the editor
        // carries on with a fresh one-page book.
        assertEquals("An error occured while " + mEditor.getString(R.string.activity_load_xml) + ".",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(1, mEditor.mBook.getPageCount());
        assertTrue(new File(mEditor.getFilesDir(), "PhotoBook1.xml").exists());
    }

    @Test
    public void backDeselectsBeforeItAsks() throws Exception {
        open(null);
        takePicture(Color.RED);
        // A down and up at the page middle, where the camera picture lies, selects it. The first
        // back press must only clear that selection, with no save question and no finishing.
        touch(MotionEvent.ACTION_DOWN, 160, 235);
        touch(MotionEvent.ACTION_UP, 160, 235);
        mEditor.onBackPressed();
        assertNull(overlay().getSelection());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(mEditor.isFinishing());
    }

    @Test
    public void picturesFromGalleryAndCameraGetFrames() throws Exception {
        open(null);
        Page page = mEditor.mBook.getPage(0);
        // Middle of the page in book coordinates, where new frames are centred.
        float cX = mEditor.mBook.getWidth() / 2, cY = mEditor.mBook.getHeight() / 2;

        // Add frame opens the gallery. The picked 80x60 picture becomes a frame with the default
        // border, centred on the page and keeping the ratio 80/60, about 1.33.
        click(R.id.page_add_frame);
        pickFromGallery(Color.RED, "red.jpg");
        PictureFrame fromGallery = (PictureFrame) page.getObjectAt(cX, cY);
        assertNotNull(fromGallery);
        assertSame(ThemeManager.getDefaultBorderStyle(), fromGallery.getBorder());
        RectF r = fromGallery.getRect();
        assertEquals(cX, r.centerX(), 0.01);
        assertEquals(cY, r.centerY(), 0.01);
        assertEquals(80f / 60f, r.width() / r.height(), 0.01);
        assertTrue(near(Color.RED, centerColor(page)));

        // With nothing selected, a camera picture makes a second frame on top of the first. The
        // photo is also kept as Photo1 in the data path.
        takePicture(Color.GREEN);
        PictureFrame fromCamera = (PictureFrame) page.getObjectAt(cX, cY);
        assertNotSame(fromGallery, fromCamera);
        assertTrue(near(Color.GREEN, centerColor(page)));
        assertTrue(new File(mEditor.getDataPath(), "Photo1").exists());

        // with a picture frame selected, the new picture goes into it
        touch(MotionEvent.ACTION_DOWN, cX, cY);
        touch(MotionEvent.ACTION_UP, cX, cY);
        assertSame(fromCamera, overlay().getSelection());
        ViewGroup frameMenu = (ViewGroup) mEditor.findViewById(R.id.framemenu);
        // Child 1 of the frame toolbar starts the gallery for the selected frame. The blue picture
        // then replaces the content of fromCamera instead of making a new frame.
        assertTrue(frameMenu.getChildAt(1).performClick());
        pickFromGallery(Color.BLUE, "blue.jpg");
        assertSame(fromCamera, page.getObjectAt(cX, cY));
        assertTrue(near(Color.BLUE, centerColor(page)));
        // Removing the top frame shows the gallery frame still underneath, so the blue picture
        // neither added nor replaced a frame.
        page.removeItem(fromCamera);
        assertSame(fromGallery, page.getObjectAt(cX, cY));
    }

    @Test
    public void newTextOpensTheTextEditorAndIsRemovedWhenLeftEmpty() {
        open(null);
        // Add text creates a TextFrame at the middle and selects it, then shows the text toolbar.
        // It also starts TextEditorFree with the frame's ObjectHeap id in the data extra.
        click(R.id.page_add_text);
        assertTrue(overlay().getSelection() instanceof TextFrame);
        assertNotNull(mEditor.findViewById(R.id.textmenu));
        Intent edit = shadowOf(mEditor).getNextStartedActivity();
        assertEquals(TextEditorFree.class.getName(), edit.getComponent().getClassName());
        assertSame(overlay().getSelection(), ObjectHeap.getObject(edit.getIntExtra("data", 0)));
        assertTrue(mEditor.mBook.getPage(0).getObjectAt(160, 235) instanceof TextFrame);

        // Cancelling the editor for a new frame that is still empty removes the frame, clears the
        // selection and brings back the page toolbar.
        shadowOf(mEditor).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertNull(overlay().getSelection());
        assertTrue(mEditor.mBook.getPage(0).isEmpty());
        assertNotNull(mEditor.findViewById(R.id.pagemenu));
    }

    @Test
    public void framesAreSelectedMovedScaledRotatedAndDeleted() throws Exception {
        open(null);
        takePicture(Color.RED);
        Page page = mEditor.mBook.getPage(0);
        float cX = mEditor.mBook.getWidth() / 2, cY = mEditor.mBook.getHeight() / 2;
        PictureFrame frame = (PictureFrame) page.getObjectAt(cX, cY);
        // Copy of the starting rectangle, compared against once the frame has been moved and
        // scaled.
        RectF start = new RectF(frame.getRect());

        // A down on the frame selects it at once and shows the frame toolbar. Moving by (30, 20)
        // then shifts left and top by the same amounts and keeps the width.
        touch(MotionEvent.ACTION_DOWN, cX, cY);
        assertSame(frame, overlay().getSelection());
        assertNotNull(mEditor.findViewById(R.id.framemenu));
        touch(MotionEvent.ACTION_MOVE, cX + 30, cY + 20);
        touch(MotionEvent.ACTION_UP, cX + 30, cY + 20);
        assertEquals(start.left + 30, frame.getRect().left, 0.01);
        assertEquals(start.top + 20, frame.getRect().top, 0.01);
        assertEquals(start.width(), frame.getRect().width(), 0.01);

        // two fingers apart along the diagonal scale it
        cX += 30;
        // cX and cY now follow the frame's centre after the drag.
        cY += 20;
        touch(MotionEvent.ACTION_DOWN, cX, cY);
        // The second finger's action carries its pointer index: ACTION_POINTER_DOWN is 5 and the
        // shift is 8, so 5 | (1 << 8) = 261. The finger distance grows from 40√2 to 60√2, which is
        // 1.5 times, and the checks ask for a width over 10 larger with the same ratio and centre.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cX, cY, cX + 40, cY + 40);
        touch(MotionEvent.ACTION_MOVE, cX, cY, cX + 60, cY + 60);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cX, cY, cX + 60, cY + 60);
        touch(MotionEvent.ACTION_UP, cX, cY);
        assertTrue(frame.getRect().width() > start.width() + 10);
        assertEquals(start.width() / start.height(), frame.getRect().width() / frame.getRect().height(), 0.01);
        assertEquals(cX, frame.getRect().centerX(), 0.01);

        // rotate mode: dragging around the center turns it a quarter
        click(R.id.frame_rotate);
        // In rotate mode the finger goes from (cX+50, cY), angle 0 around the centre, to (cX,
        // cY+50), which is +90 degrees because y grows downwards. The frame therefore turns by
        // π/2.
        touch(MotionEvent.ACTION_DOWN, cX + 50, cY);
        touch(MotionEvent.ACTION_MOVE, cX, cY + 50);
        touch(MotionEvent.ACTION_UP, cX, cY + 50);
        assertEquals(Math.PI / 2, frame.getAngle(), 0.01);
        // The second click leaves rotate mode, so the next drag moves the frame again.
        click(R.id.frame_rotate);

        // the turned frame follows the finger
        touch(MotionEvent.ACTION_DOWN, cX, cY);
        touch(MotionEvent.ACTION_MOVE, cX + 30, cY);
        touch(MotionEvent.ACTION_UP, cX + 30, cY);
        cX += 30;
        assertEquals(cX, frame.getRect().centerX(), 0.01);
        assertEquals(cY, frame.getRect().centerY(), 0.01);

        // a touch on the background deselects
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        touch(MotionEvent.ACTION_UP, 5, 5);
        assertNull(overlay().getSelection());
        assertNotNull(mEditor.findViewById(R.id.pagemenu));

        touch(MotionEvent.ACTION_DOWN, cX, cY);
        touch(MotionEvent.ACTION_UP, cX, cY);
        // Delete asks first: the frame stays on the page until the positive button is clicked and
        // the main looper has run the queued work.
        click(R.id.frame_delete);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(frame, page.getObjectAt(cX, cY));
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(page.getObjectAt(cX, cY));
        assertTrue(page.isEmpty());
    }

    @Test
    public void pagesAreAddedTurnedAndLimitedToFour() throws Exception {
        open(null);
        takePicture(Color.RED);
        // Next is shown once the page has content. Clicking it on the last page adds a page and
        // turns to it, so the counter reads 2/2.
        assertEquals(View.VISIBLE, mEditor.findViewById(R.id.page_next).getVisibility());
        click(R.id.page_next);
        assertEquals(2, mEditor.mBook.getPageCount());
        assertEquals("2/2", ((TextView) mEditor.findViewById(R.id.pageNumber)).getText().toString());
        assertEquals(View.VISIBLE, mEditor.findViewById(R.id.page_prev).getVisibility());
        // the new page is empty: no further page yet
        assertEquals(View.INVISIBLE, mEditor.findViewById(R.id.page_next).getVisibility());

        click(R.id.page_prev);
        assertEquals(View.INVISIBLE, mEditor.findViewById(R.id.page_prev).getVisibility());
        // a swipe to the left across the background turns to the next page
        touch(MotionEvent.ACTION_DOWN, 300, 20);
        touch(MotionEvent.ACTION_MOVE, 200, 20);
        touch(MotionEvent.ACTION_MOVE, 100, 20);
        // while dragged, the picture of page 1 moved 200 pixels to the left and the empty page 2 follows it
        View pages = mEditor.findViewById(R.id.pageEditor);
        // Draws the page view into a bitmap to see what is on screen mid-drag.
        Bitmap shown = Bitmap.createBitmap(pages.getWidth(), pages.getHeight(), Bitmap.Config.ARGB_8888);
        pages.draw(new Canvas(shown));
        assertTrue(near(Color.RED, shown.getPixel(50, 235)));
        assertEquals(Color.WHITE, shown.getPixel(300, 235));
        // Lifting after 200 pixels completes the turn to page 2. No page is added, since page 2
        // already exists.
        touch(MotionEvent.ACTION_UP, 100, 20);
        assertEquals(View.VISIBLE, mEditor.findViewById(R.id.page_prev).getVisibility());
        assertEquals(2, mEditor.mBook.getPageCount());

        // Each pass fills the current page and clicks next. From page 2 this adds page 3, then
        // page 4, and on page 4 the click shows the limitation dialog instead of making a fifth
        // page.
        for (int page = 2; page <= 4; page++) {
            takePicture(Color.BLUE);
            assertFalse(mEditor.mBook.getPage(page - 1).isEmpty());
            click(R.id.page_next);
        }
        assertEquals(4, mEditor.mBook.getPageCount());
        assertTrue(ShadowDialog.getLatestDialog() instanceof FreeVersionLimitationNotification);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void savingWritesBookAndThumbnailAndPauseKeepsTheWork() throws Exception {
        open(null);
        takePicture(Color.RED);
        // Save writes the XML, a PNG thumbnail beside it and a toast, and loadBook on the file
        // reads back the red page.
        click(R.id.save);
        File book = new File(mEditor.getFilesDir(), "PhotoBook1.xml");
        assertTrue(book.exists());
        assertTrue(new File(mEditor.getFilesDir(), "PhotoBook1_thumb.png").exists());
        assertEquals(mEditor.getString(R.string.saving_photobook), ShadowToast.getTextOfLatestToast());
        assertFalse(mEditor.loadBook(book.getPath()).getPage(0).isEmpty());

        // back asks; don't save leaves the file as it was saved
        takePicture(Color.GREEN);
        mEditor.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mEditor.getString(R.string.close_file_save), shadowOf(question).getMessage());
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mEditor.isFinishing());
        mController.pause().stop().destroy();
        // Once the activity is destroyed, no PhotoBook1.xml.tmp is left behind.
        assertFalse(new File(book.getPath() + ".tmp").exists());

        open(book.getPath());
        // The reopened book shows red, so the green picture was not written.
        assertTrue(near(Color.RED, centerColor(mEditor.mBook.getPage(0))));
        takePicture(Color.BLUE);
        // This time the activity is only paused, stopped and destroyed, with no save and no
        // dialog. The reopened book still shows blue, so leaving this way keeps the work.
        mController.pause().stop().destroy();
        open(book.getPath());
        assertTrue(near(Color.BLUE, centerColor(mEditor.mBook.getPage(0))));
    }

    @Test
    public void saveAsJpgWritesTheNonEmptyPages() throws Exception {
        open(null);
        takePicture(Color.RED);
        // Page 2 stays empty, so the export below writes page 1 only.
        click(R.id.page_next);
        shadowOf(mEditor).clickMenuItem(R.id.optionMenuSaveJpg);
        settle();
        File dataPath = mEditor.getDataPath();
        File jpg = new File(dataPath, "PhotoBook1_1.jpg");
        assertTrue(jpg.exists());
        assertFalse(new File(dataPath, "PhotoBook1_2.jpg").exists());
        Bitmap page = android.graphics.BitmapFactory.decodeFile(jpg.getPath());
        // The JPEG is as wide as the book, rounded to whole pixels.
        assertEquals(Math.round(mEditor.mBook.getWidth()), page.getWidth());
        assertTrue(near(Color.RED, page.getPixel(page.getWidth() / 2, page.getHeight() / 2)));
        // The toast shows one name pattern with * in place of the page number, formatted into
        // notification_save_jpg.
        String names = new File(dataPath, "PhotoBook1_*.jpg").getPath();
        assertEquals(String.format(mEditor.getString(R.string.notification_save_jpg), names), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendAsPdfWritesEveryPageAndTheAdvertisement() throws Exception {
        open(null);
        takePicture(Color.RED);
        click(R.id.page_next);
        takePicture(Color.BLUE);
        // Send PDF writes photobook.pdf in the data path. It then starts a chooser around an
        // ACTION_SEND with type application/pdf and the file as EXTRA_STREAM.
        shadowOf(mEditor).clickMenuItem(R.id.optionMenuSendPdf);
        settle();
        File pdf = new File(mEditor.getDataPath(), "photobook.pdf");
        assertTrue(pdf.exists());
        Intent chooser = shadowOf(mEditor).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.fromFile(pdf), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // a valid PDF: pdftoppm renders its pages, the two of the book and the advertisement
        File out = new File("target/sentpdf");
        out.mkdirs();
        Process p = new ProcessBuilder("pdftoppm", "-r", "10", "-png", pdf.getPath(), out.getPath() + "/page")
                .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        String[] pages = out.list();
        assertEquals(3, pages.length);
    }

    @Test
    public void setAsWallpaperWritesPagesAndRefreshesTheRunningWallpaper() throws Exception {
        open(null);
        takePicture(Color.RED);
        // The first wallpaper export writes wallpaper_1.jpg and shows a hint whose neutral button
        // starts the live wallpaper chooser.
        shadowOf(mEditor).clickMenuItem(R.id.optionMenuWallpaper);
        settle();
        assertTrue(new File(mEditor.getFilesDir(), "wallpaper_1.jpg").exists());
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mEditor.getString(R.string.set_wallpaper_hint), shadowOf(hint).getMessage());
        hint.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", shadowOf(mEditor).getNextStartedActivity().getAction());

        // with this app's wallpaper running, it is told to refresh and shows the new page
        shadowOf(mEditor.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager wpm = WallpaperManager.getInstance(mEditor);
        wpm.setWallpaperComponent(new ComponentName(mEditor, PhotoBookWallpaper.class));
        // The engine is created by hand and given its surface holder, as happens for a running
        // wallpaper.
        PhotoBookWallpaper service = Robolectric.setupService(PhotoBookWallpaper.class);
        PhotoBookWallpaper.PageEngine engine = (PhotoBookWallpaper.PageEngine) service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());

        // Page 2 gets green and page 1 gets blue on top of its red, so the two pages differ.
        click(R.id.page_next);
        takePicture(Color.GREEN);
        click(R.id.page_prev);
        takePicture(Color.BLUE);
        shadowOf(mEditor).clickMenuItem(R.id.optionMenuWallpaper);
        settle();
        // The second export writes wallpaper_2.jpg and sends a refresh command, which the
        // WallpaperManager shadow records.
        assertTrue(new File(mEditor.getFilesDir(), "wallpaper_2.jpg").exists());
        ShadowWallpaperManager shadow = shadowOf(wpm);
        assertEquals("refresh", shadow.getWallpaperCommandRecords().get(0).action);
        // The recorded command is handed to the engine by hand so that it reloads the pages.
        engine.onCommand("refresh", 0, 0, 0, null, false);
        // A 320x470 canvas, whose middle is (160, 235).
        Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        engine.draw(new Canvas(screen));
        assertTrue(near(Color.BLUE, screen.getPixel(160, 235)));
        // the last home screen shows the last page
        engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, -320, 0);
        engine.draw(new Canvas(screen));
        assertTrue(near(Color.GREEN, screen.getPixel(160, 235)));
    }
}
