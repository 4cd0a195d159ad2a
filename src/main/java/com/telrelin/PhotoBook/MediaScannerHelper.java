/*
 * Queues file paths for the media scanner over one shared connection. The first request on an idle
 * helper starts a new queue and connects, and later requests append to it. Once connected, the
 * head file is scanned. Each completion drops the head and scans the next, or disconnects and
 * clears the connection when the queue empties, so a later request reconnects.
 */
package com.telrelin.PhotoBook;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public class MediaScannerHelper implements MediaScannerConnection.MediaScannerConnectionClient {
	
	private class FileEntry {
		final String mFile;
		FileEntry mNext;
		FileEntry(String name) {
			mFile = name;
		}
		FileEntry getTail() {
			// Walks the list recursively, so each append costs time in proportion to the queue
			// length.
			return (mNext == null) ? this : mNext.getTail();
		}
	}
	
	private static final MediaScannerHelper sSingletonInstance = new MediaScannerHelper(); 
	private MediaScannerConnection mConnection;
	private FileEntry mQueue = null;
	
	private MediaScannerHelper() {
		
	}
	
	public static MediaScannerHelper getInstance() {
		return sSingletonInstance;
	}
	
	public synchronized void scheduleScan(Context c, String newImage) {
		if (mConnection == null) {
			mQueue = new FileEntry(newImage);
			mConnection = new MediaScannerConnection(c, this);
			mConnection.connect();
		} else {
			mQueue.getTail().mNext = new FileEntry(newImage);
		}
	}
	
	@Override
	public synchronized void onMediaScannerConnected() {
		mConnection.scanFile(mQueue.mFile, null);
	}

	@Override
	public synchronized void onScanCompleted(String path, Uri uri) {
		mQueue = mQueue.mNext;
		if (mQueue == null) {
			mConnection.disconnect();
			mConnection = null;
		} else {
			mConnection.scanFile(mQueue.mFile, null);
		}
	}

}
