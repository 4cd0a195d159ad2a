package com.telrelin.Serialization;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads and writes a tree of SerializableContent as XML, one element per object, named by its
 * class. mObjectHeap maps each object id to its attribute set and is used for link resolution on
 * load and for duplicate detection on save.
 */
public class XmlSerializer implements Serializer {
	private final String mDefaultPackageName;
	protected Container mContainer;
    final List<PostLoadCallback> mPostLoadCallbacks = new ArrayList<PostLoadCallback>();
	final Hashtable<String, Attributes> mObjectHeap = new Hashtable<String, Attributes>();
    public final List<DataException> mErrorLog = new ArrayList<DataException>();
	
	public XmlSerializer() {
		mDefaultPackageName = "";
	}
	
	public XmlSerializer(String defaultPackageName) {
		// The trailing dot is added here, so "com.x" turns element "Foo" into class "com.x.Foo".
		// The no-argument constructor uses "", which leaves names unchanged both ways.
		mDefaultPackageName = defaultPackageName + ".";
	}
	
	protected XmlPullParser mXmlParser;
	
	public void setInput(InputStream in) throws DataException {
		BufferedInputStream bufferedInput = new BufferedInputStream(in);
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding leaves encoding detection to the parser.
			parser.setInput(bufferedInput, null);
			setInput(parser);
		} catch (Exception e) {
			throw new DataException(this, DataException.CANNOT_OPEN_FILE, e, bufferedInput.toString());
		}
	}

	public void setInput(XmlPullParser xmlParser) {
		mXmlParser = xmlParser;
	}

	public Container load() throws DataException {
		// the objects of this document are forgotten afterwards, stock objects are kept
		Hashtable<String, Attributes> stockObjects = new Hashtable<String, Attributes>(mObjectHeap);
		mPostLoadCallbacks.clear();
		mErrorLog.clear();
		try {
			int eventType = mXmlParser.getEventType();
			// Skips the prolog up to the root element. A document with no element at all fails as
			// EMPTY_FILE.
			while (eventType != XmlPullParser.START_TAG)
			{
				if (eventType == XmlPullParser.END_DOCUMENT)
					throw new DataException(this, DataException.EMPTY_FILE);
				
				eventType = mXmlParser.next();
			}

			// should be start tag
			Container root = (Container)loadObject();

			// resolve links
            for (Attributes a : mObjectHeap.values()) {
                if (a instanceof AttributesImpl) {
                    AttributesImpl attrs = (AttributesImpl)a;
                    attrs.link(this, mObjectHeap);
                }
            }
			
			// initialize attributes (do this seperately, because links could reference objects that haven't
			//							been read in yet at the time initializeAttributes is called
            for (Attributes a : mObjectHeap.values()) {
                if (a instanceof AttributesImpl) {
                    AttributesImpl attrs = (AttributesImpl)a;
                    attrs.loadObject(this);
                }
			}
			
			// call custom post-load callbacks that may be registered
			for (PostLoadCallback c : mPostLoadCallbacks) {
				c.onPostLoad();
			}
			
			return root;
		} catch (DataException dataEx) {
			// Rethrown as is, so it is not wrapped again as GENERAL_EXCEPTION below.
			throw dataEx;
		} catch (XmlPullParserException pullEx) {
			throw new DataException(this, DataException.PARSER_EXCEPTION, pullEx, pullEx.getLineNumber());
		} catch (Exception e) {
			throw new DataException(this, DataException.GENERAL_EXCEPTION, e);
		} finally {
			mObjectHeap.clear();
			mObjectHeap.putAll(stockObjects);
		}
	}
	
	private SerializableContent loadObject() throws Exception {
		String objectName = mXmlParser.getName();
		
		// read id
		String objectId = mXmlParser.getAttributeValue(null, "id");
		try {

			// Elements without an id still get a heap entry, but nothing in the file can link to
			// them.
			if (objectId == null)
				objectId = UUID.randomUUID().toString();
				
			// unqualified element names belong to the default package
            if (!objectName.contains(".")) {
                objectName = mDefaultPackageName + objectName;
            }

		SerializableContent loadedObject = null;
		try {
			// create object
			Class<? extends SerializableContent> objectType = Class.forName(objectName).asSubclass(SerializableContent.class);
			// Element classes need a public constructor taking the id string.
			Constructor<? extends SerializableContent> constructor = objectType.getConstructor(String.class);
			loadedObject = constructor.newInstance(objectId);
			
			// parse attributes
			AttributesImpl attrs = parseAttributes(loadedObject);
			// A duplicate id overwrites the earlier entry, so links reach only the last element
			// with that id.
			mObjectHeap.put(objectId, attrs);
		
		} catch (Exception e) {
			// A failed element is logged and yields null, but its subtree is still read below.
			// This keeps the parser aligned, and those children are loaded and then dropped.
			logError(new DataException(this, DataException.CANNOT_LOAD_ELEMENT, e, objectName));
			loadedObject = null;
		}
		
		// parse children
		int eventType = mXmlParser.next();
		while (eventType != XmlPullParser.END_TAG) {
			if (eventType == XmlPullParser.END_DOCUMENT)
				throw new DataException(this, DataException.MALFORMED_XML, null, mXmlParser.getLineNumber());
			
			if (eventType == XmlPullParser.START_TAG) {
				SerializableContent child = loadObject();
				if (loadedObject != null && child != null)
					loadedObject.addChild(child);
			}
			
			eventType = mXmlParser.next();
		}
		
		return loadedObject;
		
		} catch (Exception e) {
			throw new DataException(this, DataException.CANNOT_LOAD_ELEMENT, e, objectName);
		}
	}

	private AttributesImpl parseAttributes(SerializableContent loadedObject) {
		AttributesImpl attrs = new AttributesImpl(loadedObject);
		for(int i = 0; i < mXmlParser.getAttributeCount(); i++) {
			try {
				attrs.setValue(mXmlParser.getAttributeName(i), mXmlParser.getAttributeValue(i));
			} catch (DataException de) {
                logError(de);
			} catch (Exception e) {
				logError(new DataException(this, DataException.ATTRIBUTE_ILLEGAL_VALUE_STRING, e, mXmlParser.getAttributeValue(i)));
			}
		}
		return attrs;
	}

	public void save(Container root, OutputStream out) throws DataException, IOException {
		mErrorLog.clear();
		
		org.xmlpull.v1.XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(out, "UTF-8");
		
		xml.startDocument(null, true);
		xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        xml.setPrefix(null, root.mNamespace);
		mContainer = root;
		// objects written now are forgotten afterwards, stock objects are kept
		Hashtable<String, Attributes> stockObjects = new Hashtable<String, Attributes>(mObjectHeap);
		saveObject(mContainer, xml);
		mObjectHeap.clear();
		mObjectHeap.putAll(stockObjects);
		xml.endDocument();
		xml.flush();
		
		// The document has already been written and flushed when this throws. The caller gets a
		// complete file plus the collected errors.
		if (mErrorLog.size() > 0)
		{
			StringBuilder errorLog = new StringBuilder();
            for (DataException e : mErrorLog) {
				errorLog.append(e.toString());
				errorLog.append('\n');
			}
			throw new DataException(this, DataException.ERRORS_WHILE_WRITING_FILE, null, errorLog.toString());
		}
	}
	
	private void saveObject(SerializableContent object, org.xmlpull.v1.XmlSerializer xml)
	{
		String objectId = null; //identifier for the object, in case anything goes wrong
		try
		{			
			// check to see if this object has already been serialized
			if (object != null) objectId = object.getId(); else return;
			// Already written, either elsewhere in the tree or as a stock object. Objects that are
			// shared or cyclic are emitted only once.
			if (mObjectHeap.containsKey(objectId)) return;
			
			/*=== attributes ===*/
			// create attributes
			AttributesImpl attrs = new AttributesImpl(object);
            List<? extends SerializableContent> children = object.save(this, attrs);
			// add attributes to the heap
			mObjectHeap.put(object.getId(), attrs);
			
			// get schema for this object
			Schema schema = object.getSchema();
			
			// get class name
			String elementName = object.getClass().getName();
            if (mDefaultPackageName != null && elementName.startsWith(mDefaultPackageName))
                elementName = elementName.substring(mDefaultPackageName.length());
			
			// attributes
			xml.startTag(mContainer.mNamespace, elementName);
			try
			{
				// object id
				xml.attribute(null, "id", object.getId());

				// schema attributes																		
				int count = schema.getAttributeCount();
				for(int i = 0; i < count; i++)
					writeAttribute(schema.mAttributes[i], attrs.mAttributeValues[i], xml);
				// children
                if (children != null) {
                    for(int i = 0; i < children.size(); i++) {
                        saveObject(children.get(i), xml);
                    }
                }
			}
			finally
			{
				// In finally so the tag stays balanced even when an attribute or child fails. The
				// failure is logged below and the rest of the document continues.
				xml.endTag(mContainer.mNamespace, elementName);
			}
		}
		catch (Exception e)
		{
			logError(new DataException(this, DataException.CANNOT_WRITE_ELEMENT, e, objectId));
		}
	}

	private void writeAttribute(AttributeDescriptor desc, Object value, org.xmlpull.v1.XmlSerializer xml)
	{
		String attributeName = null; //name of the attribute, in case anything goes wrong
		try
		{			
			// if the default value was selected, do not change (to avoid creating stubs with no purpose)
			if (value == AttributesImpl.sDefault) return;
			
			String valueString = "";
            if (value != null) {
                // get output value
                if (desc.mType == AttributeDescriptor.TYPE_OBJECT) {
                    // if the needed asset wasn't already written as a child, write at this level and add link
                    SerializableContent obj = (SerializableContent)value;
                    valueString = obj.getId();
                    // The attribute holds only the id. An object not yet on the heap is added as a
                    // child of the root container.
                    if (!mObjectHeap.containsKey(valueString)) mContainer.addChild(obj);
                } else {
                    // handle everything else as a string type
                    valueString = value.toString();
                }
                // add @ for string types
                if (desc.mType == AttributeDescriptor.TYPE_STRING && valueString.startsWith("@"))
                    valueString = '@' + valueString;
            }
            xml.attribute(null, desc.mName, valueString);
		} catch (Exception e) {
			attributeName = desc != null ? desc.mName : null;
			logError(new DataException(this, DataException.CANNOT_WRITE_ATTRIBUTE, e, attributeName));
		}
	}

	@Override
	public void logError(DataException dataException) {
		dataException.printStackTrace();
		mErrorLog.add(dataException);
	}
	
	@Override
	public List<DataException> getErrorLog() {
		return mErrorLog;
	}

    public void addAttributeProvider(String id, Attributes attributes)
	{
		mObjectHeap.put(id, attributes);
	}
	
	public void addStockObject(SerializableContent extraObject) throws DataException
	{
		AttributesImpl attrs = new AttributesImpl(extraObject);
		// write to set
        extraObject.save(this, attrs);
		addAttributeProvider(extraObject.getId(), attrs);
	}
	
	@Override
	public void registerPostLoadCallback(PostLoadCallback callback) {
		mPostLoadCallbacks.add(callback);
	}

	@Override
	public String getPositionString() {
		return mXmlParser != null
				? String.format("on line %d, column %d", mXmlParser.getLineNumber(), mXmlParser.getColumnNumber())
				: null;
	}
    public static final boolean USE_ANDROID_LIBS = true;

    static class Link {
        static int sLinkDepth = 0;                              // current link tracer depth
        String mLinkedAttributeName;                    // link to a specific attribute on the linked object
        Attributes mLinkedAttributeSet;            // attribute set where the linked object data is stored
        public final String mLink;        // link (string version, to be evaluated sometime after initial load)
        public Link(String link) {
            mLink = link;
        }
        // from link string
        void link(Hashtable<String, Attributes> objectHeap) throws DataException
        {
            // link string format:
            // @assetId for link to asset itself
            // @assetId/attributeName for link to an attribute within an asset
            try
            {
                int i = mLink.indexOf("/");
                if (i >= 0)
                {
                    // parse assetId and attributeName
                    String objectId = mLink.substring(1, i);

                    mLinkedAttributeSet = objectHeap.get(objectId);
                    mLinkedAttributeName = mLink.substring(i + 1);
                }

                else
                {
                    String objectId = mLink.startsWith("@") ? mLink.substring(1) : mLink;
                    mLinkedAttributeSet = objectHeap.get(objectId);
                }
            } catch (Exception e) {
                throw new DataException(null, DataException.INVALID_LINK, e, mLink);
            }
            // if linked object could not be found, throw an exception
            if (mLinkedAttributeSet == null)
                throw new DataException(null, DataException.INVALID_LINK, null, mLink);
        }
        // value associated with this link
        Object getValue(int attrType) throws DataException
        {
            // The depth is static and shared by all links, so a chain of links that loops back
            // fails after 256 nested lookups instead of overflowing the stack.
            if (sLinkDepth >= 256) throw new DataException(null, DataException.CYCLIC_LINK, null, mLink);
            sLinkDepth++;
            try
            {
                // if a link is present, use the value of the attribute itself
                if (mLinkedAttributeName != null)
                {
                    switch(attrType) {
                        case AttributeDescriptor.TYPE_BOOLEAN:
                            return mLinkedAttributeSet.getBoolean(mLinkedAttributeName);
                        case AttributeDescriptor.TYPE_INT:
                            return mLinkedAttributeSet.getInt(mLinkedAttributeName);
                        case AttributeDescriptor.TYPE_FLOAT:
                            return mLinkedAttributeSet.getFloat(mLinkedAttributeName);
                        case AttributeDescriptor.TYPE_OBJECT:
                            return mLinkedAttributeSet.getObject(mLinkedAttributeName);
                        case AttributeDescriptor.TYPE_STRING:
                            return mLinkedAttributeSet.getString(mLinkedAttributeName);
                        case AttributeDescriptor.TYPE_STREAM:
                            return mLinkedAttributeSet.getStream(mLinkedAttributeName);
                    }
                    // An unknown attribute type yields null rather than an error.
                    return null;
                }
                // return the object itself
                else
                    return mLinkedAttributeSet == null ? null : mLinkedAttributeSet.getContainingObject();
            } catch (DataException e) {
                throw e;
            } catch (Exception e) {
                throw new DataException(null, DataException.INVALID_LINK, e, mLink);
            } finally {
                sLinkDepth--;
            }
        }
    }
}
