/*
 * Generates small PDFs through the public writer calls and checks each one line by line against a
 * stored reference file of the same name. Every test opens a writer on a buffered file under
 * target, adds pages, text or an image, then closes it, since only close writes the pages object,
 * resources, cross-reference table and trailer. The text test is rerun under a French default
 * locale to show that number formatting does not switch to a decimal comma.
 */
package com.telrelin.PdfWriter.Test;

import com.telrelin.PdfWriter.PdfWriter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;

public class PdfWriterTest {
    
    final private static String rootPath = "src/test/resources/PdfWriter/";
    final private static String generatedPath = "target/PdfWriter/";
    
    @Test
    public void writeEmpty() throws IOException
    {
        // No pages: the Pages object gets Count 0 and no Kids entry.
        PdfWriter w = getWriter("empty");
        closeAndCompare(w, "empty");
    }
    
    @Test
    public void writeThreeEmptyPages() throws IOException
    {
        // Objects 1 to 4 are taken at construction, so these pages and their content streams get
        // ids 5 to 10 and the xref table starts "0 11".
        PdfWriter w = getWriter("threePages");
        w.writePage(500, 1000, "");
        w.writePage(50, 100, "");
        w.writePage(5, 10, "");
        closeAndCompare(w, "threePages");
    }
    
    @Test
    public void writeDrawing() throws IOException
    {
        PdfWriter w = getWriter("drawing");
        // The content string is copied verbatim as page operators; lines starting with % are PDF
        // comments.
        w.writePage(1000, 1000, "% Draw a black line segment, using the default line width.\n" + 
                "150 250 m\n" + 
                "150 350 l\n" + 
                "S\n" + 
                "% Draw a thicker, dashed line segment.\n" + 
                "4 w% Set line width to 4 points\n" + 
                "[ 4 6 ] 0 d% Set dash pattern to 4 units on, 6 units off\n" + 
                "150 250 m\n" + 
                "400 250 l\n" + 
                "S\n" + 
                "[ ] 0 d% Reset dash pattern to a solid line\n" + 
                "1 w% Reset line width to 1 unit\n" + 
                "% Draw a rectangle with a 1-unit red border, filled with light blue.\n" + 
                "1.0 0.0 0.0 RG% Red for stroke color\n" + 
                "0.5 0.75 1.0 rg% Light blue for fill color\n" + 
                "200 300 50 75 re\n" + 
                "B\n" + 
                "% Draw a curve filled with gray and with a colored border.\n" + 
                "0.5 0.1 0.2 RG\n" + 
                "0.7 g\n" + 
                "300 300 m\n" + 
                "300 400 400 400 400 300 c\n" + 
                "b");
        closeAndCompare(w, "drawing");
    }
    
    @Test
    public void writeText() throws IOException
    {
        PdfWriter w = getWriter("text");
        // The parenthesis is escaped, and the newline becomes a text move 1.5 times the size of
        // 32, so 48 points down.
        String s = w.writeText(10, 120, "Dit is een tekst met een haakje erin: ( <- dit was het haakje\nen een newline", 32);
        w.writePage(1000, 1000, s);
        closeAndCompare(w, "text");
    }
    
    @Test
    public void writeTextOnADeviceWithDecimalComma() throws IOException
    {
        Locale locale = Locale.getDefault();
        // Restored in finally so the changed default locale cannot leak into other tests.
        Locale.setDefault(Locale.FRANCE);
        try {
            writeText();
        } finally {
            Locale.setDefault(locale);
        }
    }
    
    @Test
    public void writeImage() throws IOException
    {
        PdfWriter w = getWriter("image");
        // The resource name must match the one later passed to placeBitmap; the 800x873 pixel
        // image is drawn at 700 by 700 points.
        w.embedJpeg("draak", rootPath + "draak.jpg", 800, 873);
        String placeBitmap = w.placeBitmap("draak", 100, 100, 700, 700);
        w.writePage(1000, 1000, placeBitmap);
        closeAndCompare(w, "image");
    }

    private void closeAndCompare(PdfWriter w, String fileName) throws IOException
    {
        w.close();
        compareFiles(generatedPath + fileName, rootPath + "reference/" + fileName);
    }
    
    private PdfWriter getWriter(String fileName) throws IOException
    {
        String outName = generatedPath + fileName + ".pdf";
        new File(generatedPath).mkdirs();
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outName));
        PdfWriter writer = new PdfWriter(out);
        return writer;
    }
    
    private void compareFiles(String file1, String file2) throws IOException
    {
        int lineNumber = 0;
        BufferedReader r1 = null;
        BufferedReader r2 = null;
        FileReader f1 = null;
        FileReader f2 = null;
        try {
            f1 = new FileReader(file1 + ".pdf");
            f2 = new FileReader(file2 + ".pdf");
            r1 = new BufferedReader(f1);
            r2 = new BufferedReader(f2);
            String line1 = "";
            // Reading stops once the generated file ends; its null line must then equal the
            // reference's, so a longer reference fails too.
            while (line1 != null)
            {
                line1 = r1.readLine();
                Assert.assertEquals(line1, r2.readLine());
                ++lineNumber;
            }
        }
        finally 
        {
            if(r1 != null) r1.close();
            if(r2 != null) r2.close();
            if(f1 != null) f1.close();
            if(f2 != null) f2.close();
        }
    }
}
