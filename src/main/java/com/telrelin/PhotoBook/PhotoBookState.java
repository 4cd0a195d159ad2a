/*
 * Holds the open book, its file path, the current page number and the full-screen flag. It tracks
 * two dirty flags, both set by onInvalidated, which it receives as the book's listener and
 * forwards to a weakly held listener. The save method writes the book to a ".tmp" file, renames
 * that over the target and clears needsSave. The saveQuick method dumps this whole state to a
 * separate file through StateDumper and clears needsQuickSave, and quickLoad reads such a dump
 * back. The DrawOptions constructor and saveTo use the same keys.
 */
package com.telrelin.PhotoBook;

import android.os.SystemClock;

import com.telrelin.persistence.DrawOptions;
import com.telrelin.persistence.FileInput;
import com.telrelin.persistence.Identifiable;
import com.telrelin.persistence.StateDumper;
import com.telrelin.persistence.StateReader;
import com.telrelin.persistence.StateWriter;
import com.telrelin.persistence.FileOutputSink;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PhotoBookState implements InvalidationListener, Identifiable {
	/**
	 * Returned by getId; it is "STATE" except for the DrawOptions constructor, which uses the
	 * section name.
	 */
	private final String stateKey;
	private String filePath = null;
	private Book book;
	public int currentPageNumber;
	boolean fullScreen;
	boolean needsSave;
	boolean needsQuickSave;
	/**
	 * Held weakly so this state does not keep the listener reachable.
	 */
	WeakReference listener;
	/**
	 * Seconds of uptime at the last saveTo, compared against the clock in isStale.
	 */
	int lastSavedTime;

	public PhotoBookState() {
		stateKey = "STATE";
		// No path is set and the book gets no listener, so saveQuick does nothing here and saveTo
		// throws.
		book = new Book("tmp");
	}

	public PhotoBookState(String filePath, AssetStore store) {
		stateKey = "STATE";
		this.filePath = filePath;
		book = Book.load(store, this.filePath, false);
		book.setListener(this);
	}

	public PhotoBookState(String filePath, Book book) {
		stateKey = "STATE";
		this.filePath = filePath;
		this.book = book;
		this.book.setListener(this);
	}

	public PhotoBookState(String section, DrawOptions options) {
		stateKey = section;
		book = (Book) options.readObject("book");
		filePath = options.readString("filePath", null);
		currentPageNumber = options.readInt("currentPageNumber", 0);
		fullScreen = options.readBoolean("fullScreen");
		lastSavedTime = options.readInt("lastSavedTime", 0);
		// Checked only after all reads; a missing path or book rejects the whole record.
		if (filePath == null || filePath.length() == 0)
			throw new IllegalArgumentException("Attribute 'filePath' cannot be empty");
		if (book == null)
			throw new IllegalArgumentException("Attribute 'book' is missing.");
		this.book.setListener(this);
	}

	public static PhotoBookState quickLoad(File tmp, AssetStore library) {
		try {
			// Any failure, including the cast to PhotoBookState, deletes the temp file and wraps
			// the cause in an IOException.
			try {
				FileInput i = new FileInput(tmp);
				StateReader reader = new StateReader(i.read());
				library.attachReader(reader);
				return (PhotoBookState) reader.readState();
			} catch (Throwable ex) {
				IOException ioex = new IOException("Quickloading photo book failed. Temp file will be deleted");
				tmp.delete();
				ioex.initCause(ex);
				throw ioex;
			}
		} catch (Throwable ioEx) {
			// Rethrows without wrapping, so callers receive the IOException even though none is
			// declared.
			throw PhotoBookState.<RuntimeException>sneakyThrow(ioEx);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public final synchronized void setListener(InvalidationListener listener) {
		this.listener = (listener == null ? null : new WeakReference(listener));
	}

	public final void save(AssetStore library) throws IOException {
		if (needsSave) {
			String filename = filePath + ".tmp";
			book.save(library, filename);
			File tmpFile = new File(filename);
			File destFile = new File(filePath);
			// If the rename fails, the old file is deleted and the rename retried once; if that
			// also fails, an IOException leaves needsSave true.
			if (!tmpFile.renameTo(destFile)) {
				destFile.delete();
				if (!tmpFile.renameTo(destFile))
					throw new IOException();
			}
			book.onSaved(library, filePath);
			needsSave = false;
		}
	}

	@Override
	public final void saveTo(StateWriter writer) {
		if (filePath == null || filePath.length() == 0)
			throw new IllegalArgumentException("Attribute 'filePath' cannot be empty");
		// Recorded in whole seconds of uptime, which is what isStale compares against.
		lastSavedTime = (int) (SystemClock.uptimeMillis() / 1000);
		writer.writeObject("book", book);
		writer.writeString("filePath", filePath);
		writer.writeInt("currentPageNumber", currentPageNumber);
		writer.writeBoolean("fullScreen", fullScreen);
		writer.writeInt("lastSavedTime", lastSavedTime);
	}

	public final void saveQuick(File file, AssetStore library) throws IOException {
		// A state without a path is never quick-saved, and the flag stays set until a dump
		// succeeds.
		if (filePath != null && needsQuickSave) {
			StateDumper stateDumper = new StateDumper(this);
			library.attachDumper(stateDumper);
			new FileOutputSink(file, stateDumper.dump()).write();
			needsQuickSave = false;
		}
	}

	public final void saveAs(String s, AssetStore library) throws IOException {
		filePath = s;
		// Marks both flags dirty so that save writes to the new path even if nothing has changed.
		onInvalidated();
		save(library);
	}

	public final boolean isStale() {
		// True once more than 60 seconds of uptime have passed since saveTo; for example, if it
		// was saved at 100 s, the state is stale from 161 s.
		return (int) (SystemClock.uptimeMillis() / 1000) > (lastSavedTime + 60);
	}

	@Override
	public final String getId() {
		return stateKey;
	}

	public final Book getBook() {
		return book;
	}

	public final Page getCurrentPage() {
		return book.getPage(currentPageNumber);
	}

	public final boolean isSavePending() {
		return needsSave;
	}

	@Override
	public void onInvalidated() {
		needsQuickSave = true;
		needsSave = true;
		if (listener != null) {
			InvalidationListener l = (InvalidationListener) listener.get();
			if (l != null)
				l.onInvalidated();
		}
	}

}
