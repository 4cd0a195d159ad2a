package com.telrelin.PdfWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Permet l'écriture d'un fichier pdf.
 * 
 * Ne permet actuellement de mettre que des ressources 
 * de type jpeg et des streams uniquements texte.
 * 
 * Un fichier rudimentaire de test ce trouve sous /test.
 * 
 * Les méthodes publiques sont commentées.
 *
 */
public class PdfWriter {
    
    
    PdfObject mCatalog, mPagesObject, mResourceDictionary;
    
    Dictionary mImages = new Dictionary();
    Dictionary mFonts = new Dictionary();
        
    //Pages déjà écrites, référencées à la fin dans l'objet Pages
    List<PdfObject> mPages = new ArrayList<PdfObject>();
    //Tableau permettant de stocker le référencement de chaque objet contenu dans le pdf
    List<Integer> mObjectXrefTable = new ArrayList<Integer>();
    //Compteur de xref
    int mObjectCounter = 1;
    //Position absolue dans le stream
    int mPos = 0;
    int mRootObjectId;
    //Stream sur lequel sera écrit les données
    final OutputStream mStream;
    final Writer mWriterObject;
    
    /**
     * Classe utilisé pour créer un PdfWriter.
     * @param s le stream sur lequel ecrire les données.
     */
    public PdfWriter(OutputStream s) throws IOException
    {
        mStream = s;
        // US-ASCII writes one byte per char, so mPos can count chars and still give valid byte
        // offsets for the xref table.
        mWriterObject = new OutputStreamWriter(mStream, "US-ASCII");
        // Catalog, Pages and the resources take ids 1 to 3 up front, so their references exist now
        // even though Pages and the resources are only written at close.
        mCatalog = new PdfObject(mObjectCounter++, "/Catalog");
        mPagesObject = new PdfObject(mObjectCounter++, "/Pages");
        mResourceDictionary = new PdfObject(mObjectCounter++, null);
        mPagesObject.set("Resources", mResourceDictionary.getRef());
        mCatalog.set("Pages", mPagesObject.getRef());
        writeHeader();
        mCatalog.write(this);
        
        //Ajout de la base font helvetica par défaut.
        //(nécessaire car sinon impossible d'écrire du texte avec les streams de texte de base)
        PdfObject helvetica = new PdfObject(mObjectCounter++,"/Font");
        helvetica.set("Subtype","/Type1");
        helvetica.set("BaseFont","/Helvetica");
        helvetica.write(this);
        // Registered under the name "Helvetica", which is the font key writeText emits.
        mFonts.set("Helvetica",helvetica.getRef());
    }
    
    /**
     * Ecrit dans le stream le string (object start, trailer, ...)
     * @param s le string à écrire.
     * @throws IOException
     */
    void write(String s) throws IOException
    {
        mWriterObject.write(s);
        mPos += s.length();
    }
    
    /**
     * Ecrit le buffer directement dans le stream (stream content, image, ...)
     * @param buffer le buffer à écrire
     * @param offset la position à partir du quelle le buffer doit être lu
     * @param count le nombre de bytes à écrire
     * @throws IOException
     */
    void writeBuffer(byte[] buffer, int offset, int count) throws IOException
    {
        // Text still buffered in the writer must go out first, or the raw bytes would land ahead
        // of it and every later offset would be wrong.
        mWriterObject.flush();
        mStream.write(buffer, offset, count);
        mStream.flush();
        mPos += count;
    }
    
    /**
     * Sauvegarde la position du début de l'objet
     * @param objectId l'id de l'objet
     */
    void markObjectStart(int objectId)
    {
        // Pads with zeros so that the list index equals the object id. Slot 0 stays unused and is
        // written as the free entry.
        while(objectId >= mObjectXrefTable.size())
            mObjectXrefTable.add(0);
        mObjectXrefTable.set(objectId, mPos);
        
    }
    
    /**
     * Permet d'intégrer une image jpeg.
     * @param name un nom donné à la resource afin de pouvoir y faire référence.
     * @param path le chemin vers l'image jpeg.
     * @param width la width en pixel de l'image jpeg.
     * @param height la height en pixel de l'image jpeg.
     */
    public void embedJpeg(String name, String path, int width, int height) throws IOException
    {
        File f = new File(path);
        long length = f.length();
        FileInputStream fs = new FileInputStream(f);
        try {
            embedJpeg(name, fs, length, width, height);
        } finally {
            fs.close();
        }
    }
    
    /**
     * Permet d'intégrer une image contenu dans un stream jpeg.
     * Le stream ne sera pas fermé à la fin de la méthode.
     * @param name un nom donné à la resource afin de pouvoir y faire référence.
     * @param fs le stream contenant les données.
     * @param length la longeur du stream.
     * @param width la width en pixel de l'image jpeg.
     * @param height la height en pixel de l'image jpeg.
     */
    public void embedJpeg(String name, FileInputStream fs, long length, int width, int height) throws IOException
    {
        // length becomes the byte count of the image stream.
        StreamObject o = new StreamObject(mObjectCounter++,"/XObject", fs, (int)length);
        o.set("Subtype", "/Image");
        o.set("Width", Integer.toString(width));
        o.set("Height", Integer.toString(height));
        o.set("ColorSpace", "/DeviceRGB");
        o.set("BitsPerComponent", "8");
        o.set("Filter", "/DCTDecode");
        // name is the resource key that placeBitmap draws with "/name Do".
        mImages.set(name, o.getRef());
        
        o.write(this);
    }
    
    /**
     * Permet d'écrire une nouvelle page.
     * @param width  la width de la page en point.
     * @param height la height de la page en point.
     * @param contentStream le stream à écrire
     */
    public void writePage(float width, float height, String contentStream) throws IOException
    {
        PdfObject page = new PdfObject(mObjectCounter++,"/Page");
        PdfObject stream = new StringStreamObject(mObjectCounter++, null, contentStream);
        // MediaBox is in points, with the origin at the lower left.
        page.set("MediaBox", String.format(Locale.US, "[0 0 %6g %6g]", width, height));
        page.set("Contents", stream.getRef());
        page.set("Parent", mPagesObject.getRef());
        
        // Kept so that close can list the page under Kids.
        mPages.add(page);
        page.write(this);
        stream.write(this);
    }
    
    /**
     * Permet de générer un stream de texte ne contenant que du texte (pas d'images, ni de courbes, ...).
     * @param x la position horizontal du texte en points.
     * @param y la position vertical du texte en points.
     * @param text la chaîne de caractères qu'afficher
     * @param size la taille en points des caractères.
     */
    public String writeText(float x, float y, String text, float size)
    {
        // Backslashes and parentheses must be escaped inside a parenthesised literal string.
        text = text.replaceAll("([()\\\\])", "\\\\$1");
        // Each newline ends the current string, moves down 1.5 times the size and opens a new
        // string. For example, size 12 moves down 18 points.
        text = text.replaceAll("\n", String.format(Locale.US, ") Tj 0 -%6g Td (", size * 1.5f));
        final String font = "Helvetica";
        return String.format(Locale.US, "BT /%s %6g Tf %6g %6g Td (%s) Tj ET", font, size, x, y, text);
    }
    
    /**
     * Fonction utilitaire permettant de générer le code pdf à copier dans le stream 
     * pour afficher une image précédemment enregistré grace à {@link PdfWriter#embedJpeg(String, String, int, int)}
     * 
     * @param imgName   le nom nommée donné à la resource via {@link PdfWriter#embedJpeg(String, String, int, int)}
     * @param x         la position horizontal du coin inférieur gauche de l'image
     * @param y         la position verticale du coin inférieur gauche de l'image
     * @param width     la width calculée de l'image en points
     * @param height    la height calculée de l'image en points
     * @return          une chaîne à placer dans une page permettant l'affichage de l'image passée en paramètre
     */
    public String placeBitmap(String imgName, float x, float y, float width, float height)
    {
        // q and Q keep the scale and translation from affecting later content. The image fills a
        // unit square, which is scaled to width by height and moved to x, y.
        return String.format(Locale.US, "q %6g 0 0 %6g %6g %6g cm /%s Do Q", width, height, x, y, imgName);
    }
    
    /**
     * Finalise le writing du pdf !
     * @throws IOException
     */
    public void close() throws IOException
    {
        // The trailer must come last, since the xref table needs the offset of every object.
        writePagesObject();
        writeResourceDictionary();
        writeTrailer();
        mWriterObject.flush();
        try{
            mWriterObject.close();
        }catch(IOException ex){
            // A failure while closing is printed, not thrown.
            ex.printStackTrace();
        }
    }
    
    private void writePagesObject() throws IOException {
        // Kids is left out when no page was written, and Count is then 0.
        if(!mPages.isEmpty()){
            StringBuilder pageRefs = new StringBuilder();
            pageRefs.append("[");
            for(PdfObject p : mPages)
            {
                pageRefs.append(p.getRef());
                pageRefs.append("\n");
            }
            pageRefs.append("]");
            mPagesObject.set("Kids", pageRefs.toString());
        }
        mPagesObject.set("Count", Integer.toString(mPages.size()));
        mPagesObject.write(this);
    }
    
    private void writeResourceDictionary() throws IOException {
        mResourceDictionary.set("ProcSet", "[/PDF /ImageC /Text]");
        mResourceDictionary.set("Font", mFonts.toString());
        mResourceDictionary.set("XObject", mImages.toString());
        
        mResourceDictionary.write(this);
    }
    
    private void writeHeader() throws IOException
    {
        write("%PDF-1.3\n");
    }
    
    private void writeTrailer() throws IOException
    {
        // Taken before writing, so it is the byte offset of the "xref" keyword.
        int xrefpos = mPos;
        writeXrefTable();
        Trailer t = new Trailer(mObjectCounter, mCatalog.getRef(), xrefpos);
        t.write(this);
    }
    
    private void writeXrefTable() throws IOException
    {
        // The count is mObjectCounter, the highest assigned id plus one, because it includes free
        // entry 0.
        write(String.format("xref\n0 %d\n0000000000 65535 f \n", mObjectCounter));
        for(int i = 1; i < mObjectXrefTable.size(); ++i)
        {
            write(String.format("%010d 00000 n \n", mObjectXrefTable.get(i)));
        }
        write("\n");
    }
}
