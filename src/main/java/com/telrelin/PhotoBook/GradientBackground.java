/*
 * Background asset wrapping a single GradientClip: the constructor keeps the first item of the
 * stored list, saveTo writes it back as a one-item list, and createClip returns a copy, so edits
 * to a clip leave the stored gradient untouched.
 */
package com.telrelin.PhotoBook;

import com.telrelin.persistence.DrawOptions;
import com.telrelin.persistence.Identifiable;
import com.telrelin.persistence.StateWriter;

import java.util.ArrayList;

public class GradientBackground extends Asset {
	final GradientClip gradient;

	public GradientBackground(String section, DrawOptions options) {
		super(section, options);
		ArrayList<Identifiable> items = new ArrayList<Identifiable>();
		options.readList(items, GradientClip.class);
		// An empty stored list makes get(0) throw; the null check below covers a null first entry.
		gradient = (GradientClip) items.get(0);
		if (gradient == null)
			throw new NullPointerException("Could not load gradient clip");
	}

	@Override
	public final void saveTo(StateWriter writer) {
		super.saveTo(writer);
		ArrayList<Identifiable> items = new ArrayList<Identifiable>();
		items.add(gradient);
		writer.writeList(items);
	}

	@Override
	protected final Clip createClip() {
		return new GradientClip(gradient);
	}
}
