package com.telrelin.Serialization;

import java.util.List;

/**
 * Generic interface for (de)serializing.
 */
public interface Serializer {

	/**
	 * Callback interface for objects that want to perform some initialization at load time after all object were actually
	 * loaded.
	 */
	public static interface PostLoadCallback {
		void onPostLoad();
	}

	List<DataException> getErrorLog();
	void logError(DataException exception);
	String getPositionString();
	/**
	 * Register interface for receiving onPostLoad() callbacks.
	 */
	void registerPostLoadCallback(PostLoadCallback callback);

}
