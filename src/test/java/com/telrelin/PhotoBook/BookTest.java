/*
 * Robolectric tests of the page model, built on a running free-version editor activity that
 * provides the theme assets and the saveBook/loadBook round trip. They check that a saved book
 * reloads with the same pages, item geometry, borders and text styling, and renders pixel for
 * pixel the same. They also check the drawing layers at chosen pixels, a missing picture and a
 * frame too small for its border, text refitting, snapshot independence, topmost hit testing, the
 * theme's asset lists and the bundled sample book.
 */
package com.telrelin.PhotoBook;

import static com.telrelin.PhotoBook.AppTestSupport.near;
import static com.telrelin.PhotoBook.AppTestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import com.telrelin.PhotoBook.Free.PhotoBookEditorFree;
import com.telrelin.Serialization.FileStreamLink;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Books, pages and their items: saving and loading, drawing, picking, the default theme.
 */
@RunWith(RobolectricTestRunner.class)
public class BookTest {
    /**
     * A fresh editor is built before each test.
     */
    private PhotoBookEditorFree mEditor;

    @Before
    public void startEditor() {
        // the editor loads the themes and offers saveBook and loadBook as the app uses them
        mEditor = Robolectric.buildActivity(PhotoBookEditorFree.class).setup().get();
    }

    /**
     * Finds a theme border by id with a linear search; null when no border has that id.
     */
    private static BorderStyle border(String id) {
        for (BorderStyle b : ThemeManager.getBorders()) {
            if (b.getId().equals(id)) return b;
        }
        return null;
    }

    /**
     * Reads the named asset as a stream from the default theme.
     */
    private static BitmapClip resourcePicture(String name) throws Exception {
        return new BitmapClip(name, ThemeManager.getDefaultTheme().getStream(name));
    }

    @Test
    public void savedBookLoadsTheSame() throws Exception {
        Book book = new Book("saved");
        // Sizes the book from the editor before any page is added.
        book.scaleToDefault(mEditor);
        book.addPage(0);
        book.addPage(1);
        Page page = book.getPage(0);
        page.setBackgroundColor(0xFF203040);
        page.setBackgroundImage(resourcePicture("background1"));

        PictureFrame fromFile = new PictureFrame("fromFile");
        page.addChild(fromFile);
        fromFile.setRect(20, 30, 200, 180);
        // A 64×48 solid red JPEG written into the app's files directory.
        File jpeg = writeJpeg(new File(mEditor.getFilesDir(), "red.jpg"), 64, 48, Color.RED);
        fromFile.setBitmap(new BitmapClip("red", new FileStreamLink(jpeg.getPath())));
        fromFile.setBorder(border("frameb"));
        fromFile.setBorderColor(0xFFFFFF00);

        PictureFrame fromResources = new PictureFrame("fromResources");
        page.addChild(fromResources);
        fromResources.setRect(100, 200, 260, 330);
        // 0.5 radians, so this frame's rectangle and its hit area differ.
        fromResources.setAngle(0.5f);
        fromResources.setBitmap(resourcePicture("cat"));
        fromResources.setBorder(border("framea"));

        TextFrame text = new TextFrame("text");
        page.addChild(text);
        text.setRect(40, 360, 280, 420);
        text.setText("Hello");
        text.setTextColor(Color.BLUE);
        text.setBackgroundColor(Color.YELLOW);
        text.setFont(new Font("serif", Font.STYLE_BOLD));
        book.getPage(1).setBackgroundColor(Color.GREEN);

        String path = new File(mEditor.getFilesDir(), "saved.xml").getPath();
        // The round trip goes through a real file, so the assertions below see only what was
        // written to it and read back.
        mEditor.saveBook(book, path);
        Book loaded = mEditor.loadBook(path);

        assertEquals(2, loaded.getPageCount());
        Page p = loaded.getPage(0);
        assertEquals(0xFF203040, p.getBackgroundColor());
        assertEquals(Color.GREEN, loaded.getPage(1).getBackgroundColor());
        // (30, 40) lies only inside the first, unrotated frame at (20, 30, 200, 180).
        PictureFrame f1 = (PictureFrame) p.getObjectAt(30, 40);
        assertEquals(new RectF(20, 30, 200, 180), f1.getRect());
        assertEquals("frameb", f1.getBorder().getId());
        assertEquals(0xFFFFFF00, f1.getBorderColor());
        // (180, 265) is the rotated frame's centre, so it is picked whatever the angle.
        PictureFrame f2 = (PictureFrame) p.getObjectAt(180, 265);
        assertEquals(new RectF(100, 200, 260, 330), f2.getRect());
        assertEquals(0.5f, f2.getAngle(), 1e-6);
        assertEquals("framea", f2.getBorder().getId());
        // (160, 390) is the centre of the text frame at (40, 360, 280, 420).
        TextFrame t = (TextFrame) p.getObjectAt(160, 390);
        assertEquals("Hello", t.getText());
        assertEquals(Color.BLUE, t.getTextColor());
        assertEquals(Color.YELLOW, t.getBackgroundColor());
        assertEquals("serif", t.getFont().getFamily());
        assertEquals(Font.STYLE_BOLD, t.getFont().getStyle());
        // the order of the items: the rotated frame lies over the first one where they meet
        assertSame(f2, p.getObjectAt(143, 177));
        // pictures, background and borders come back too: the page looks the same
        assertTrue(page.toBitmap(true).sameAs(p.toBitmap(true)));
    }

    @Test
    public void pageDrawsBackgroundPictureInsideBorderAndBorder() throws Exception {
        Page page = new Page("drawn");
        page.setSize(200, 300);
        page.setBackgroundColor(Color.BLUE);
        PictureFrame frame = new PictureFrame("frame");
        page.addChild(frame);
        frame.setRect(20, 20, 180, 220);
        File jpeg = writeJpeg(new File(mEditor.getFilesDir(), "red.jpg"), 64, 64, Color.RED);
        frame.setBitmap(new BitmapClip("red", new FileStreamLink(jpeg.getPath())));
        // frameb pads 4 pixels left, top and right, and 16 at the bottom, as a photo print
        frame.setBorder(border("frameb"));
        // The frame is 160×200, so the content rect is 4 in from the left and top, ends at 160 - 4
        // = 156 on the right and at 200 - 16 = 184 at the bottom.
        assertEquals(new RectF(4, 4, 156, 184), frame.getContentRect());

        Bitmap bmp = page.toBitmap(true);
        // (10, 10) lies outside the frame, where the blue page shows.
        assertEquals(Color.BLUE, bmp.getPixel(10, 10));
        // The frame starts at y 20 and the content at 24, so y 21 falls in the top border.
        assertEquals(Color.WHITE, bmp.getPixel(100, 21));
        // The content ends at 20 + 184 = 204 and the frame at 220, so y 212 falls in the wide
        // bottom border.
        assertEquals(Color.WHITE, bmp.getPixel(100, 212));
        // The content ends at x 20 + 156 = 176 and the frame at 180, so x 178 falls in the right
        // border.
        assertEquals(Color.WHITE, bmp.getPixel(178, 100));
        assertTrue(near(Color.RED, bmp.getPixel(100, 120)));
        // These points sit just inside the content edges at 176 and 204; near allows for JPEG and
        // filtering shifts.
        assertTrue(near(Color.RED, bmp.getPixel(173, 100)));
        assertTrue(near(Color.RED, bmp.getPixel(100, 201)));
    }

    @Test
    public void missingPictureDrawsTheErrorCrossAndTooSmallFrameHasNoContent() throws Exception {
        Page page = new Page("broken");
        page.setSize(100, 100);
        PictureFrame frame = new PictureFrame("gone");
        page.addChild(frame);
        frame.setRect(0, 0, 100, 100);
        // No file is ever written under this name, so the clip has no picture to read.
        frame.setBitmap(new BitmapClip("gone", new FileStreamLink(new File(mEditor.getFilesDir(), "gone.jpg").getPath())));
        Bitmap bmp = page.toBitmap(true);
        assertEquals(Color.WHITE, bmp.getPixel(80, 20));
        assertTrue(near(Color.RED, bmp.getPixel(50, 50)));

        // frameb's padding doesn't fit in 10 by 10: the content shrinks to the frame's center
        frame.setRect(0, 0, 10, 10);
        frame.setBorder(border("frameb"));
        assertTrue(frame.getContentRect().isEmpty());
        // An empty content rect that stays centred on a 10-pixel frame has its centre x at 5.
        assertEquals(5, frame.getContentRect().centerX(), 0.01);
    }

    @Test
    public void textFrameFitsItsTextAgainAfterAFontChange() {
        TextFrame text = new TextFrame("text");
        text.setRect(0, 0, 120, 300);
        text.setTextSize(28);
        text.setText("A text that takes more than one line in its frame");
        text.fit();
        // The height after the first fit is the baseline for the comparison after the font change.
        float height = text.getRect().height();
        // the wider letters of monospace take more lines
        text.setFont(new Font(Font.FAMILY_MONOTYPE, Font.STYLE_NORMAL));
        text.fit();
        assertTrue(text.getRect().height() > height);
    }

    @Test
    public void pageSnapshotKeepsItsBackgroundColour() {
        Page page = new Page("page");
        page.setBackgroundColor(Color.GREEN);
        // Even the default snapshot gets its own Paint, so changing the page's colour afterwards
        // leaves the snapshot's colour as it was.
        Page snapshot = (Page) page.takeSnapshot(UndoEngine.SNAPSHOT_DEFAULT);
        page.setBackgroundColor(Color.RED);
        assertEquals(Color.GREEN, snapshot.getBackgroundColor());
    }

    @Test
    public void objectAtPointIsTheTopmostItem() {
        Page page = new Page("picked");
        page.setSize(400, 400);
        PictureFrame below = new PictureFrame("below");
        page.addChild(below);
        below.setRect(0, 0, 200, 200);
        PictureFrame above = new PictureFrame("above");
        page.addChild(above);
        above.setRect(100, 100, 300, 300);
        PictureFrame rotated = new PictureFrame("rotated");
        page.addChild(rotated);
        rotated.setRect(300, 0, 400, 40);
        rotated.setAngle((float) (Math.PI / 2));

        // (150, 150) lies in both frames; the one added later is on top.
        assertSame(above, page.getObjectAt(150, 150));
        // (50, 50) lies only in the lower frame.
        assertSame(below, page.getObjectAt(50, 50));
        assertNull(page.getObjectAt(50, 350));
        // turned upright about its center (350, 20), the rotated item covers x 330..370, y -30..70
        assertSame(rotated, page.getObjectAt(350, 60));
        assertNull(page.getObjectAt(390, 20));

        // Moving it to the top makes the lower frame win at the overlap.
        page.moveToTop(below);
        assertSame(below, page.getObjectAt(150, 150));
        page.removeItem(below);
        assertSame(above, page.getObjectAt(150, 150));
        // With that frame removed, nothing covers (50, 50).
        assertNull(page.getObjectAt(50, 50));
    }

    @Test
    public void themeOfThisAppListsBordersAndBackgroundsWithIcons() {
        List<BorderStyle> borders = ThemeManager.getBorders();
        // The theme lists exactly two borders in this order, and the first one is the default.
        assertEquals(2, borders.size());
        assertEquals("framea", borders.get(0).getId());
        assertEquals("frameb", borders.get(1).getId());
        assertSame(borders.get(0), ThemeManager.getDefaultBorderStyle());
        List<BitmapBackground> backgrounds = ThemeManager.getBackgrounds();
        assertEquals(2, backgrounds.size());
        for (Asset asset : borders) {
            assertTrue(asset.getIcon().getWidth() > 0);
        }
        for (Asset asset : backgrounds) {
            assertTrue(asset.getIcon().getWidth() > 0);
        }
        // Checks the base name of the free version's default theme.
        assertEquals("com.telrelin.PhotoBook.Free:resources", ThemeManager.getDefaultTheme().getBaseName());
    }

    @Test
    public void sampleBookLoadsWithPicturesAndBorder() throws Exception {
        Robolectric.buildActivity(com.telrelin.PhotoBook.Free.StartScreenFree.class).setup();
        // The sample book is read from the editor's files directory after the start screen has
        // been set up.
        Book sample = mEditor.loadBook(new File(mEditor.getFilesDir(), "example1.xml").getPath());
        assertEquals("Example", sample.getTitle());
        assertEquals(2, sample.getPageCount());
        Page page = sample.getPage(0);
        // Picks the item at half the book's width and a third of its height.
        PictureFrame frame = (PictureFrame) page.getObjectAt(sample.getWidth() / 2, sample.getHeight() / 3);
        assertNotNull(frame);
        assertEquals("frameb", frame.getBorder().getId());
        RectF r = frame.getRect();
        Bitmap bmp = page.toBitmap(true);
        // the cat's orange inside the frame, the white border at its bottom
        assertTrue(near(0xFFFF8800, bmp.getPixel(Math.round(r.centerX()), Math.round(r.centerY()))));
        // Three pixels above the frame's bottom edge is inside its bottom border.
        assertEquals(Color.WHITE, bmp.getPixel(Math.round(r.centerX()), Math.round(r.bottom - 3)));
        // A second item is expected at three quarters of the page's height, on the vertical centre
        // line.
        assertNotNull(page.getObjectAt(sample.getWidth() / 2, sample.getHeight() * 0.74f));
    }
}
