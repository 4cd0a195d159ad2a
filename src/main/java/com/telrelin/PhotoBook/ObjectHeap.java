/*
 * Maps increasing integer ids, starting at 1, to weakly held objects, so registering an object
 * does not keep it alive.
 */
package com.telrelin.PhotoBook;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ObjectHeap {

	private static final HashMap<Integer, WeakReference<Object>> sHeap = new HashMap<Integer, WeakReference<Object>>();
	private static int sCounter = 1;
	
	
	static synchronized Integer putObject(Object value) {
		Integer retval = sCounter;
		sHeap.put(sCounter,  new WeakReference<Object>(value));
		++sCounter;
		return retval;
	}
	
	static Object getObject(Integer id) {
		WeakReference<Object> ref = sHeap.get(id);
		// Returns null for an unknown id or for an object that has already been collected.
		return (ref == null) ? null : ref.get();
	}
}
