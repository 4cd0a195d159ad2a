/*
 * Base for an identified drawable item that tracks an active flag. activate runs the onActivate
 * hook only when inactive, then sets the flag. deactivate clears the flag and notifies a listener.
 * As its own listener, an invalidation deactivates the item and passes the notice on.
 */
package com.telrelin.PhotoBook;

import java.lang.ref.WeakReference;
import java.util.UUID;

import com.telrelin.b.DrawOptions;
import com.telrelin.b.Identifiable;

public abstract class ScrapDrawable implements InvalidationListener,
		Recyclable, Identifiable {
	private boolean active;
	private final String uuid;
	/**
	 * Held weakly, so registering does not keep the listener alive; a collected listener is
	 * skipped.
	 */
	private WeakReference listener;

	public ScrapDrawable() {
		this.uuid = UUID.randomUUID().toString();
	}

	public ScrapDrawable(String uuid, DrawOptions drawOptions) {
		this.uuid = uuid;
	}

	public final synchronized void setListener(InvalidationListener listener) {
		this.listener = listener == null ? null : new WeakReference(listener);
	}

	void onActivate(AssetStore assetStore) {
	}

	protected synchronized void deactivate() {
		if (active) {
			active = false;
			notifyListener();
		}
	}

	@Override
	public final String getUuid() {
		return uuid;
	}

	protected final synchronized void activate(AssetStore assetStore) {
		// onActivate runs before active is set, so if it throws the item stays inactive and a
		// later call retries.
		if (!active) {
			onActivate(assetStore);
			active = true;
		}
	}

	protected final void notifyListener() {
		if (listener == null) {
			return;
		}
		InvalidationListener l = (InvalidationListener) listener.get();
		if (l != null) {
			l.onInvalidated();
		}
	}

	@Override
	public void onInvalidated() {
		deactivate();
	}
}
