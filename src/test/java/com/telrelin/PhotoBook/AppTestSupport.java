package com.telrelin.PhotoBook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Helpers of the tests: waiting for the app's background work, and pictures as a camera or gallery has them.
 */
public class AppTestSupport {
    /**
     * The device's media store, as far as the app's pictures need it: the file of a picture that the gallery
     * picked, and the scan of the camera's output file, which Android asks for when the camera is started.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /** the file of the picture that the gallery picks */
        public static String sPath;
        /** the file that was scanned last */
        private static String sScanned;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the Uri and selection: every query gets one row holding sPath in the DATA
         * column.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            cursor.addRow(new Object[] { sPath });
            return cursor;
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            // Records the file to scan and answers with a fixed content Uri; openFile opens the
            // recorded file whatever Uri it is given.
            sScanned = arg;
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/2"));
            return result;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Only works after call has recorded a file; with none, the File constructor gets
            // null.
            return ParcelFileDescriptor.open(new File(sScanned), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    public static void installMediaStore() {
        // Registered under the media store's authority, so the app's media store requests reach
        // this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Let the work that a screen starts in the background (behind its progress dialog) finish and show its results. */
    public static void settle() throws InterruptedException {
        // Waits at most 60 s. It ends after 10 rounds in a row without a showing
        // AutoProgressDialog, and a showing one resets the count.
        long end = System.currentTimeMillis() + 60000;
        for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; ) {
            // Real time for background threads, then 50 ms of main looper time for the results
            // they post.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Dialog latest = ShadowDialog.getLatestDialog();
            quiet = latest instanceof AutoProgressDialog && latest.isShowing() ? 0 : quiet + 1;
        }
    }

    /** Write a JPEG of one colour. */
    public static File writeJpeg(File file, int width, int height, int color) throws IOException {
        // The file must have a parent directory in its path.
        file.getParentFile().mkdirs();
        writeJpeg(new FileOutputStream(file), width, height, color);
        return file;
    }

    public static void writeJpeg(OutputStream out, int width, int height, int color) throws IOException {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        // Quality 95. Pixels still shift somewhat, which near allows for.
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
    }

    /** True when the two colours differ by little in each channel, as JPEG and filtering leave them. */
    public static boolean near(int expected, int actual) {
        // Compares all four channels, alpha included, with at most 24 difference each. For
        // example, 0xFFFF0000 and 0xFFE81010 differ by 23, 16 and 16, so they are near.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) > 24) {
                return false;
            }
        }
        return true;
    }
}
