/*
 * Carries a numeric error code, an optional cause and an optional extra value, and builds its
 * message from them when asked. getMessage looks up a format template for the code, fills its
 * placeholder with the extra value, and appends the serializer's position text when a serializer
 * was given. Codes are grouped by hundreds: file and parser errors below 100, element errors from
 * 101, attribute errors from 201 and link errors from 301.
 */
package com.telrelin.Serialization;

/**
 * Exception class containing information about errors encountered while serializing data. 
 *
 */
public class DataException extends Exception {
	/**
	 * May be null, as Container passes for an empty file; then no position line is appended.
	 */
	final Serializer mSerializer;
	public DataException(final Serializer serializer, final int messageId){
		super();
		mMessageId = messageId;
		mExtraInfo = null;
		mSerializer = serializer;
	}

	public DataException(final Serializer serializer, final int messageId, final Throwable cause){
		super(cause);
		mMessageId = messageId;
		mExtraInfo = null;
		mSerializer = serializer;
	}	
	
	/**
	 * extraInfo is the single value put into the code's template, e.g. "width" with
	 * ATTRIBUTE_NOT_FOUND gives "Attribute width not found.".
	 */
	public DataException(final Serializer serializer, final int messageId, final Throwable cause, final Object extraInfo){
		super(cause);
		mMessageId = messageId;
		mExtraInfo = extraInfo;
		mSerializer = serializer;
	}	
	
	public static final int PARSER_EXCEPTION = 1;  
	public static final int EMPTY_FILE = 2;
	public static final int CANNOT_OPEN_FILE = 3;
	public static final int MALFORMED_XML = 4;
	public static final int GENERAL_EXCEPTION = 5;
	public static final int ERRORS_WHILE_WRITING_FILE = 6;

	public static final int CANNOT_LOAD_ELEMENT = 101;
	public static final int CANNOT_WRITE_ELEMENT = 102;	

	public static final int ATTRIBUTE_NOT_FOUND = 201;
	public static final int ATTRIBUTE_WRONG_TYPE = 202;
	public static final int ATTRIBUTE_ILLEGAL_DEFAULT_VALUE = 203;
	public static final int ATTRIBUTE_ILLEGAL_VALUE_STRING = 204;
	public static final int ATTRIBUTE_READ_ONLY = 205;
	public static final int CANNOT_WRITE_ATTRIBUTE = 206;
	public static final int ATTRIBUTE_ILLEGAL_VALUE = 207;
	public static final int STREAM_OPEN_ERROR = 208;
	
	public static final int INVALID_LINK = 301;
	public static final int CYCLIC_LINK = 302;	

	private static final long serialVersionUID = 1;

	final int mMessageId;

	final Object mExtraInfo;

	@Override
	public String getMessage(){
		// Starts as a fallback that is returned if any later step throws, such as a failing
		// position lookup.
		String message = "Unknown error";
		String posString = null;
		try {
			if (mSerializer != null)
				posString = mSerializer.getPositionString(); 
			message = codeToString(mMessageId);
			// A null extra value prints as "null" for %s; templates without a placeholder ignore
			// the argument.
			message = String.format(message, mExtraInfo);
			if (posString != null)
				message +=  "\n" + posString;
			return message;
		} catch (Exception e){		
		}
		return message;
	}

	/**
	 * Every code defined above has its own template; codes that are not defined fall to the
	 * default branch.
	 */
	static String codeToString(final int messageId) {
		String message;
		switch (messageId){
			case PARSER_EXCEPTION:
				message = "Syntax error in XML. Line: %s." ;
				break;		
			case EMPTY_FILE:
				message = "File is empty or corrupted.";
				break;	
			case GENERAL_EXCEPTION:
				message = "Exception while serializing xml. See details %s";
				break;
			case MALFORMED_XML:
				message = "Malformed XML. Line: %s.";
				break;
			case CANNOT_OPEN_FILE:
				message = "File cannot be opened.";
				break;
			case CANNOT_LOAD_ELEMENT:	
				message = "Error loading element %s.";
				break;		
			case ATTRIBUTE_NOT_FOUND:	
				message = "Attribute %s not found.";
				break;
			case ATTRIBUTE_WRONG_TYPE:	
				message = "Wrong data type for attribute %s.";
				break;
			case ATTRIBUTE_ILLEGAL_DEFAULT_VALUE:
				message = "Illegal default value specified for attribute %s.";
				break;
			case ATTRIBUTE_ILLEGAL_VALUE_STRING:
				message = "Illegal value string for attribute %s.";
				break;			
			case ATTRIBUTE_READ_ONLY:
				message = "Cannot set attribute value, attribute is read-only %s.";
				break;			
			case ERRORS_WHILE_WRITING_FILE:
				message = "Error while writing file. Details follow:\n%s";
				break;
			case CANNOT_WRITE_ELEMENT:
				message = "Error writing element %s to file.";
				break;
			case CANNOT_WRITE_ATTRIBUTE:				
				message = "Error writing attribute %s to file.";
				break;
			case ATTRIBUTE_ILLEGAL_VALUE:
				message = "Illegal value for attribute %s.";
				break;
			case INVALID_LINK:
				message = "Cannot resolve reference :%s.";
				break;
			case CYCLIC_LINK:
				message = "Cyclic link found: %s.";
				break;
			case STREAM_OPEN_ERROR:
				message = "Cannot open %s.";
				break;
			default:
				// Formatted here already, so the later String.format in getMessage finds no
				// placeholder; e.g. code 999 gives "Error code 999.".
				message = String.format("Error code %d.", messageId);
				break;
		}
		return message;
	}
	
	/**
	 * @return unique id for error type. 
	 */
	public int getErrorCode(){
		return mMessageId;
	}
}
