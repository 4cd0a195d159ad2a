/*
 * Opens the activities that the editor starts, each time from a fresh editor with a new book, and
 * drives them like a user. follow builds an activity from the intent the caller started last, and
 * returnTo hands the callee's result code and intent back to the caller's onActivityResult. Taps
 * go through views, adapters and the colour dialog's button table. The tests then check the
 * editor's book and frames, the tips bar, the help screen's outgoing intents and the broadcast
 * ThemeService answers with.
 */
package com.telrelin.PhotoBook;

import static com.telrelin.PhotoBook.AppTestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrelin.PhotoBook.Free.AssetExplorerFree;
import com.telrelin.PhotoBook.Free.BorderEditorFree;
import com.telrelin.PhotoBook.Free.HelpActivityFree;
import com.telrelin.PhotoBook.Free.PageSettingsEditorFree;
import com.telrelin.PhotoBook.Free.PhotoBookEditorFree;
import com.telrelin.PhotoBook.Free.SettingsEditorFree;
import com.telrelin.PhotoBook.Free.TextEditorFree;
import com.telrelin.PhotoBook.Free.ThemeService;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens that the editor opens: settings, help, frame style, page settings, text; and the tips.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private ActivityController<PhotoBookEditorFree> mController;
    private PhotoBookEditorFree mEditor;

    @Before
    public void openEditor() {
        // The editor needs the media store for the camera answers in addPicture. It is started
        // without extras, so each test begins with a new one-page book.
        AppTestSupport.installMediaStore();
        mController = Robolectric.buildActivity(PhotoBookEditorFree.class).setup();
        mEditor = mController.get();
    }

    /** The activity that the given activity started last, created and shown as Android does. */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // Takes the caller's most recent started intent out of the queue and checks its target
        // class before building that activity with the same intent.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup();
    }

    private void returnTo(Activity caller, Activity callee) {
        // Uses the callee's own intent as the request that is answered, together with whatever
        // result code and data the callee set before finishing.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** Pick a colour in the colour dialog that is showing. */
    private static int pickColor(int index) {
        // The colour dialog's content holds a table: child 0 of the content, then that view's
        // child 1, holds the buttons, and index picks one. Each button's tag is the colour it
        // stands for, which is returned for comparison.
        ViewGroup table = (ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.content);
        View button = ((ViewGroup) ((ViewGroup) ((ViewGroup) table.getChildAt(0)).getChildAt(1))).getChildAt(index);
        button.performClick();
        return (Integer) button.getTag();
    }

    private static void clickItem(AdapterView<?> list, int position) {
        // The view comes straight from the adapter, and position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void idle() {
        // Runs the main looper's queued work, such as what a dialog button posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PictureFrame addPicture(int color) throws Exception {
        mEditor.findViewById(R.id.page_take_picture).performClick();
        Intent camera = shadowOf(mEditor).getNextStartedActivity();
        // Writes an 80x60 one-colour JPEG to the URI the camera intent carries, then delivers
        // RESULT_OK with no data.
        writeJpeg(mEditor.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 80, 60, color);
        shadowOf(mEditor).receiveResult(camera, Activity.RESULT_OK, null);
        // New frames are centred on the page, at (160, 235) in these tests.
        return (PictureFrame) mEditor.mBook.getPage(0).getObjectAt(160, 235);
    }

    /** Touch the frame in the middle of the page, then click a button of its toolbar. */
    private void selectAndClick(int id) {
        View overlay = mEditor.findViewById(R.id.overlay);
        long now = android.os.SystemClock.uptimeMillis();
        // A single-pointer down and up at the page middle select the frame there, so its toolbar
        // holds the button with the given id.
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 160, 235, 0));
        overlay.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 160, 235, 0));
        mEditor.findViewById(id).performClick();
    }

    @Test
    public void settingsTurnTheTipsOff() {
        View tips = mEditor.findViewById(R.id.tipView);
        // Tips are visible at start. Clicking list item 0 in the settings turns them off, and the
        // editor applies it when the settings result comes back.
        assertEquals(View.VISIBLE, tips.getVisibility());
        shadowOf(mEditor).clickMenuItem(R.id.optionMenuSettings);
        SettingsEditorFree settings = follow(mEditor, SettingsEditorFree.class).get();
        ListView list = settings.getListView();
        clickItem(list, 0);
        settings.finish();
        returnTo(mEditor, settings);
        assertEquals(View.GONE, tips.getVisibility());
    }

    @Test
    public void helpOpensFaqMailsAndStore() throws Exception {
        shadowOf(mEditor).clickMenuItem(R.id.optionMenuHelp);
        Intent helpIntent = shadowOf(mEditor).getNextStartedActivity();
        assertEquals(HelpActivityFree.class.getName(), helpIntent.getComponent().getClassName());

        HelpActivityFree help = Robolectric.buildActivity(HelpActivityFree.class, helpIntent).setup().get();
        // The FAQ button opens the website and finishes the help screen, so each further button
        // gets a freshly built help activity.
        help.findViewById(R.id.button_FAQ).performClick();
        Intent faq = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals(Uri.parse(help.getString(R.string.website_FAQ)), faq.getData());
        assertTrue(help.isFinishing());

        // no error log yet: the feature request goes without attachment
        help = Robolectric.buildActivity(HelpActivityFree.class, helpIntent).setup().get();
        help.findViewById(R.id.button_Feature).performClick();
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(help.getString(R.string.subject_feature_request), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(help.getString(R.string.feature_request), mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(help.getString(R.string.mail_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // With no info.log in the files dir the mail has no attachment.
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // An info.log in the files dir makes the bug report attach a file. That file starts with
        // the log text and also contains the package name.
        FileWriter log = new FileWriter(new File(help.getFilesDir(), "info.log"));
        log.write("An error occured while testing.");
        log.close();
        help = Robolectric.buildActivity(HelpActivityFree.class, helpIntent).setup().get();
        help.findViewById(R.id.button_Bug).performClick();
        mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(help.getString(R.string.subject_bug_report), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(help.getString(R.string.bug_report), mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        String content = new String(java.nio.file.Files.readAllBytes(new File(attached.getPath()).toPath()));
        assertTrue(content.startsWith("An error occured while testing."));
        assertTrue(content.contains(help.getPackageName()));

        help = Robolectric.buildActivity(HelpActivityFree.class, helpIntent).setup().get();
        help.findViewById(R.id.button_Buy).performClick();
        Intent store = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Buy opens the app's details page through a market URI.
        assertEquals("market://details?id=com.telrelin.PhotoBook", store.getDataString());
    }

    @Test
    public void frameStyleChangesTheFrameOnOkOnly() throws Exception {
        PictureFrame frame = addPicture(Color.RED);
        BorderStyle before = frame.getBorder();
        Bitmap page = mEditor.mBook.getPage(0).toBitmap(true);
        List<BorderStyle> borders = ThemeManager.getBorders();
        selectAndClick(R.id.frame_style);
        BorderEditorFree editor = follow(mEditor, BorderEditorFree.class).get();
        AdapterView<?> grid = (AdapterView<?>) editor.findViewById(R.id.gridview);
        assertEquals(borders.size(), grid.getAdapter().getCount());
        // Choosing a border and then cancelling must leave both the border object and every pixel
        // of the page unchanged, as sameAs checks.
        clickItem(grid, 1);
        editor.findViewById(R.id.cancel).performClick();
        returnTo(mEditor, editor);
        assertSame(before, frame.getBorder());
        assertTrue(page.sameAs(mEditor.mBook.getPage(0).toBitmap(true)));

        selectAndClick(R.id.frame_style);
        editor = follow(mEditor, BorderEditorFree.class).get();
        grid = (AdapterView<?>) editor.findViewById(R.id.gridview);
        clickItem(grid, 1);
        editor.findViewById(R.id.text_color).performClick();
        // Colour button 3; its tag is the colour the frame's border must get on OK.
        int color = pickColor(3);
        RectF rect = new RectF(frame.getRect());
        editor.findViewById(R.id.ok).performClick();
        returnTo(mEditor, editor);
        assertSame(borders.get(1), frame.getBorder());
        assertEquals(color, frame.getBorderColor());
        // OK changes only the border and its colour: the rectangle stays the same and the frame is
        // still the one on the page.
        assertEquals(rect, frame.getRect());
        assertSame(frame, mEditor.mBook.getPage(0).getObjectAt(160, 235));
    }

    @Test
    public void screenThatFailsToOpenReportsItsErrorToTheEditor() throws Exception {
        addPicture(Color.RED);
        selectAndClick(R.id.frame_style);
        Intent started = shadowOf(mEditor).getNextStartedActivity();
        // the frame is gone by the time the frame style screen opens
        started.putExtra("data", -1);
        BorderEditorFree editor = Robolectric.buildActivity(BorderEditorFree.class, started).setup().get();
        // The screen finishes during setup, and its result makes the editor show the
        // init_main_window error and append the same message to info.log.
        assertTrue(editor.isFinishing());
        returnTo(mEditor, editor);
        String message = "An error occured while " + mEditor.getString(R.string.activity_init_main_window) + ".";
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(mEditor.getFilesDir(), "info.log").toPath())).contains(message));
    }

    @Test
    public void pageSettingsReachTheBookOnOkAndCancelRestoresIt() throws Exception {
        addPicture(Color.RED);
        // Next adds an empty page 2, so the page settings screen lists two pages.
        mEditor.findViewById(R.id.page_next).performClick();
        mEditor.findViewById(R.id.page_preferences).performClick();
        // The editor is paused here and resumed after the result, as happens while another
        // activity is on top.
        mController.pause();
        ActivityController<PageSettingsEditorFree> settingsController = follow(mEditor, PageSettingsEditorFree.class);
        PageSettingsEditorFree settings = settingsController.get();
        AdapterView<?> gallery = (AdapterView<?>) settings.findViewById(R.id.gallery);
        assertEquals(2, gallery.getAdapter().getCount());

        // page 1: a colour, then a picture of the theme
        clickItem(gallery, 0);
        settings.findViewById(R.id.color).performClick();
        int color = pickColor(2);
        ViewGroup toolbar = (ViewGroup) settings.findViewById(R.id.toolbar);
        ((ViewGroup) toolbar.getChildAt(0)).getChildAt(0).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Parcelable[] explorers = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent explorerIntent = (Intent) explorers[0];
        assertEquals(AssetExplorerFree.class.getName(), explorerIntent.getComponent().getClassName());
        AssetExplorerFree explorer = Robolectric.buildActivity(AssetExplorerFree.class, explorerIntent).setup().get();
        AdapterView<?> backgrounds = (AdapterView<?>) explorer.findViewById(R.id.gridview);
        assertEquals(ThemeManager.getBackgrounds().size(), backgrounds.getAdapter().getCount());
        // Choosing background 1 finishes the explorer, and its result goes back to the settings
        // screen, not to the editor.
        clickItem(backgrounds, 1);
        assertTrue(explorer.isFinishing());
        shadowOf(settings).receiveResult(chooser, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());

        // page 2 is deleted after the question
        clickItem(gallery, 1);
        ((ViewGroup) toolbar.getChildAt(0)).getChildAt(2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // page 2 was the last: the colour is for page 1 now
        settings.findViewById(R.id.color).performClick();
        // The colour dialog is opened after the deletion, when page 1 is the only page left, and
        // dismissed without a pick.
        ShadowDialog.getLatestDialog().dismiss();
        settings.findViewById(R.id.ok).performClick();
        returnTo(mEditor, settings);
        mController.resume();

        Book book = mEditor.mBook;
        assertEquals(1, book.getPageCount());
        assertEquals(color, book.getPage(0).getBackgroundColor());
        // the light blue of background2 covers the page's corner
        assertTrue(AppTestSupport.near(0xFFC0E0FF, book.getPage(0).toBitmap(true).getPixel(2, 2)));

        // cancel brings back the book as it was
        mEditor.findViewById(R.id.page_preferences).performClick();
        mController.pause();
        settings = follow(mEditor, PageSettingsEditorFree.class).get();
        settings.findViewById(R.id.color).performClick();
        pickColor(5);
        // Cancel drops colour 5, so page 1 keeps the colour chosen before.
        settings.findViewById(R.id.cancel).performClick();
        returnTo(mEditor, settings);
        assertEquals(color, mEditor.mBook.getPage(0).getBackgroundColor());
    }

    @Test
    public void textEditorWritesTextColoursFontAndSizeIntoTheFrame() {
        mEditor.findViewById(R.id.page_add_text).performClick();
        TextFrame frame = (TextFrame) ((RectangleOverlayView) mEditor.findViewById(R.id.overlay)).getSelection();
        float height = frame.getRect().height();
        ActivityController<TextEditorFree> controller = follow(mEditor, TextEditorFree.class);
        // The text editor gets window focus as a shown window would, before any typing.
        controller.windowFocusChanged(true);
        TextEditorFree editor = controller.get();
        EditText text = (EditText) editor.findViewById(R.id.editText);
        text.setText("A text that takes more than one line in its frame");

        editor.findViewById(R.id.textColor).performClick();
        int textColor = pickColor(1);
        // Android prepares a dialog each time it shows it, Robolectric only when it creates it: let it create it anew
        editor.removeDialog(100);
        editor.findViewById(R.id.backgroundColor).performClick();
        int backgroundColor = pickColor(4);
        editor.findViewById(R.id.font).performClick();
        // Font list item 3 gives a serif family in normal style, and the same list for the size
        // gives 56 from item 5.
        clickItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fontList), 3);
        editor.findViewById(R.id.textSize).performClick();
        clickItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fontList), 5);
        // the dialog is gone: the editor's window has the focus again
        controller.windowFocusChanged(false).windowFocusChanged(true);
        editor.findViewById(R.id.ok).performClick();
        returnTo(mEditor, editor);

        assertEquals("A text that takes more than one line in its frame", frame.getText());
        assertEquals(textColor, frame.getTextColor());
        assertEquals(backgroundColor, frame.getBackgroundColor());
        assertEquals("serif", frame.getFont().getFamily());
        assertEquals(Typeface.NORMAL, frame.getFont().getStyle());
        assertEquals(56, frame.getTextSize(), 0.5);
        // With this longer text at size 56 the frame grows taller.
        assertTrue(frame.getRect().height() > height);
        assertSame(frame, mEditor.mBook.getPage(0).getObjectAt(160, 235));
    }

    @Test
    public void tipsWalkTheScreensTipList() {
        View next = mEditor.findViewById(R.id.nextTip);
        View prev = mEditor.findViewById(R.id.prevTip);
        TextView tip = (TextView) mEditor.findViewById(R.id.tipText);
        String[] welcome = mEditor.getResources().getStringArray(R.array.tipWelcome);
        assertEquals(welcome[0], tip.getText().toString());
        assertEquals(View.INVISIBLE, prev.getVisibility());
        next.performClick();
        assertEquals("Tap . to put a picture from your gallery on the page.", tip.getText().toString());
        assertEquals(View.VISIBLE, prev.getVisibility());
        prev.performClick();
        assertEquals(welcome[0], tip.getText().toString());
        // The tips bar walks tipListMain. After count - 1 clicks on next it is on the last entry,
        // which shows tipEnd's first text and hides next.
        int count = mEditor.getResources().obtainTypedArray(R.array.tipListMain).length();
        for (int i = 1; i < count; i++) {
            next.performClick();
        }
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals(mEditor.getResources().getStringArray(R.array.tipEnd)[0], tip.getText().toString());
    }

    @Test
    public void themeServiceAnswersTheLicenceQuery() {
        Intent query = new Intent().putExtra("com.telrelin.PhotoBook.Token", 42.5d);
        // The token 42.5 has to come back unchanged in the answer, together with a licence state
        // of 1. startCommand passes flags 0 and start id 1.
        Robolectric.buildService(ThemeService.class, query).create().startCommand(0, 1);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The answer is the last broadcast the application sent.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("com.telrelin.PhotBook.i8374", answer.getAction());
        assertEquals(42.5d, answer.getDoubleExtra("com.telrelin.PhotoBook.Token", 0), 0);
        assertEquals(1, answer.getIntExtra("com.telrelin.LicenceState", 0));
    }
}
