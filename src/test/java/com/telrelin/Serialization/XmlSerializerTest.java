/*
 * Exercises XmlSerializer under Robolectric, so the android.util.Xml parser and serializer it
 * calls are available in a plain JVM test. Load tests read fixture XML from rootPath through
 * loadFile, which builds a fresh serializer for every call and keeps it in mSerializer so a test
 * can inspect its error log afterwards. Save tests wrap a SimpleObject in a Container, write it
 * under generatedPath with saveFile, and then either compare the output line by line with a
 * reference fixture or load it back.
 */
package com.telrelin.Serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlSerializerTest {
	private static final String rootPath = "src/test/resources/Serialization/";
	private static final String generatedPath = "target/Serialization/";
	
	XmlSerializer mSerializer;
	
	/**
	 * The catch checks the error code and rethrows, so the test passes only when the exception
	 * both carries that code and escapes.
	 */
	@Test(expected=DataException.class)
	public void empty1() throws DataException {
		try {
			loadFile("empty1");
		} catch(DataException e) {
			assertEquals(2, e.getErrorCode());
			throw e;
		}
	}
	
	@Test(expected=DataException.class)
	public void empty2() throws DataException {
		try
		{
			loadFile("empty2");
		} catch(DataException e) {
			assertEquals(2, e.getErrorCode());
			throw e;
		}
	}
	
	@Test(expected=DataException.class)
	public void empty3() throws DataException {
		// This flag tells a failure inside load apart from one in getRootElement, because both
		// surface as the same DataException type.
		boolean loaded = false;
		try
		{
			Container c = loadFile("empty3");
			loaded = true;
			c.getRootElement();
		} catch(DataException e) {
			//container should be loaded, but getting its root element should fail
			assertTrue(loaded);
			assertEquals(2, e.getErrorCode());
			throw e;
		}
	}
	
	@Test
	public void simple1() throws DataException, IOException {
		Container c = loadFile("simpleObject1");
		SimpleObject so = (SimpleObject)c.getRootElement();
		assertEquals("simpleObject1", so.getId());
		assertEquals(1, so.mInt);
		assertEquals(true, so.mBool);
		assertEquals("ok", so.mString);
		assertEquals(1.5, so.mFloat, .0001);
		assertEquals("test stream content", readStream(so.mStream));
		assertEquals(true, so.mPostLoadCallbackPerformed);
	}
	
	/**
	 * Only the first line of the stream is returned, so a fixture stream with several lines would
	 * compare as just its first line.
	 */
	private String readStream(StreamLink stream) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(stream.openForReading()));
		String retval = r.readLine();
		r.close();
		return retval;
	}
	
	@Test
	public void simple2() throws DataException {
		Container c = loadFile("simpleObject2");
		SimpleObject so = (SimpleObject)c.getRootElement();
		assertEquals("simpleObject2", so.getId());
		assertEquals(-1, so.mInt);
		assertEquals(false, so.mBool);
		assertEquals("<none>", so.mString);
		assertEquals(-1.5, so.mFloat, .0001);
	}
	
	@Test
	public void reference1() throws DataException {
		Container c = loadFile("reference1");
		SimpleObject so = (SimpleObject)c.getRootElement();
		assertEquals("referenceObject", so.getId());
		assertEquals(1, so.mInt);
		assertEquals(true, so.mBool);
		assertEquals("ok", so.mString);
		assertEquals(1.5, so.mFloat, .0001);
	}
	
	@Test
	public void reference2() throws DataException {
		Container c = loadFile("reference2");
		SimpleObject so = (SimpleObject)c.getRootElement();
		assertEquals("referenceObject2", so.getId());
		assertEquals(1, so.mInt);
		assertEquals(true, so.mBool);
		assertEquals("<none>", so.mString);
		assertEquals(1.5, so.mFloat, .0001);
	}
	
	@Test
	public void reference3() throws DataException {
		Container c = loadFile("reference3");
		SimpleObject rootElement = (SimpleObject)c.getRootElement();
		// The load here returns normally, so the checked problem reaches the test only as an entry
		// that logError added to the error log.
		assertEquals(302, mSerializer.getErrorLog().get(0).getErrorCode());
	}
	
	@Test
	public void reference4() throws DataException {
		SimpleObject source = getSourceObject();
		// The source object is registered as a stock object before loading, so links in the file
		// can resolve to its id, simpleObjectSource, even though the file never defines it.
		Container c = loadFile("reference4", source);
		SimpleObject so = (SimpleObject)c.getRootElement();
		assertEquals("referenceObject", so.getId());
		assertEquals(1, so.mInt);
		assertEquals(true, so.mBool);
		assertEquals("ok", so.mString);
		assertEquals(1.5, so.mFloat, .0001);
		// This requires the link to resolve to the very instance that was registered, not to an
		// equal object.
		assertSame(so.mObj, source);
	}
	
	@Test
	public void save1() throws DataException {
		SimpleObject source = getSourceObject();
		saveAndCompareFile(source, "save1");
		
		// make sure the reference file loads as well
		loadFile("save1");
	}
	
	@Test
	public void loadSaveCharacters1() throws DataException, IOException {
		SimpleObject s1 = getSourceObject();
		// The leading @ matters here: writeAttribute doubles a leading @ on string attributes when
		// saving, and the round trip must hand back the original text.
		final String testString = "@test weird and hard characters, #$%^&*()!\"'<>?/\\\n\t\r" + '\uFFFD'; // U+FFFF is no XML character: this platform's serializer refuses it
		s1.mString = testString;
		saveFile(s1, "loadSaveCharacters1");
		// Passing a path that starts with generatedPath makes loadFile skip the rootPath prefix.
		Container c = loadFile(generatedPath + "loadSaveCharacters1.generated");
		SimpleObject s2 = (SimpleObject)c.getRootElement();
		assertEquals(s2.mString, s1.mString);
	}
	
	private Container loadFile(String filePath) throws DataException {
		return loadFile(filePath, null);
	}
	
	/**
	 * IOException is turned into a test failure, while DataException propagates so that the
	 * expected-exception tests can observe it. A stock object must be added before load, because
	 * load snapshots the heap at entry and restores that snapshot afterwards.
	 */
	private Container loadFile(String filePath, SerializableContent extraObject) throws DataException {
		FileInputStream in = null;
		try
		{
			mSerializer = new XmlSerializer("com.telrelin.Serialization");
			if (extraObject != null) mSerializer.addStockObject(extraObject);
			
			in = new FileInputStream((filePath.startsWith(generatedPath) ? "" : rootPath) + filePath + ".xml");
			mSerializer.setInput(in);
			return mSerializer.load();
		} catch(IOException e) {
			fail(e.toString());
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
                fail(e.toString());
			}
		}
	}
	
	private void saveAndCompareFile(SimpleObject sourceObject, String fileName) throws DataException {
		try {
			saveFile(sourceObject, fileName);
			compareFiles(rootPath + fileName, generatedPath + fileName + ".generated");
		} catch (IOException e) {
            fail(e.toString());
		}
	}

	private void saveFile(SimpleObject sourceObject, String fileName)
			throws FileNotFoundException, DataException, IOException {
		// For example, save1 becomes target/Serialization/save1.generated.xml, and mkdirs creates
		// the directory first if it is missing.
		String path = generatedPath + fileName + ".generated.xml";
		new File(generatedPath).mkdirs();
		FileOutputStream out = null;
		
		Container root = new Container("ROOT", "XmlSerializerTest", "1.0", 1);
		root.addChild(sourceObject);
		
		try {
			XmlSerializer serializer = new XmlSerializer("com.telrelin.Serialization");
			out = new FileOutputStream(path);
			// save writes the whole tree first and throws afterwards if any error was logged, so a
			// partial file can still be left on disk.
			serializer.save(root, out);
			out.close();
		} finally {
			if (out != null) out.close();
		}
	}
	
	private void compareFiles(String file1, String file2) throws IOException
	{
		BufferedReader r1 = null, r2 = null;
		FileReader f1 = null, f2 = null;
		int lineNumber = 0;
		try
		{
			// compare text files
			// open both files
			f1 = new FileReader(file1 + ".xml");
			f2 = new FileReader(file2 + ".xml");
			
			r1 = new BufferedReader(f1);
			r2 = new BufferedReader(f2);
			
			// compare line by line
			String line1 = "";
			// The loop stops only after both readers reach end of file at the same time; if one
			// file is longer, its extra line is compared with null and the assertion fails.
			while (line1 != null) {
				line1 = r1.readLine();
				assertEquals(line1, r2.readLine());
				lineNumber++;
			}
			
		}
		finally
		{
			if (r1 != null) r1.close();
			if (r2 != null) r2.close();
			if (f1 != null) f1.close();
			if (f2 != null) f2.close();
		}
	}
	
	/**
	 * These values match the ones the reference tests assert: 1, true, ok and 1.5.
	 */
	private SimpleObject getSourceObject() {
		SimpleObject source = new SimpleObject("simpleObjectSource");
		source.mInt = 1;
		source.mBool = true;
		source.mString = "ok";
		source.mFloat = 1.5f;
		source.mStream = new FileStreamLink(rootPath + "teststream.txt");
		return source;
	}
}
