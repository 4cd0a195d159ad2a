/*
 * Activity that edits a gradient clip read from its intent and returns it with RESULT_OK on the Ok
 * command. onCreate registers as the clip's invalidation listener, renders the clip at 100x100
 * through a ClipDrawable into the preview, and wires the angle seek bar and two colour buttons.
 * The buttons open a colour picker for stop 0 and stop 1; each invalidation marks the edit as
 * modified and redraws the preview.
 */
package com.telrelin.PhotoBook;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.telrelin.PhotoBook.Free.R;

public class GradientEditor extends EditorActivity implements InvalidationListener {
	GradientClip clip;
	/**
	 * Set only by onInvalidated, so it turns true once the clip reports a change.
	 */
	private boolean modified;
	private Button startColorButton;
	private Button endColorButton;
	private ImageView preview;

	private void pickColor(GradientStop gradientStop) {
		ColorSelectionListener listener = new ColorSelectionListener(this, gradientStop);
		requestObject(listener, ColorPicker.class, R.string.activity_select_color);
	}

	@Override
	protected final boolean isModified() {
		return modified;
	}

	/**
	 * Reads stops 0 and 1, which onCreate guarantees exist.
	 */
	final void refreshColorButtons() {
		startColorButton.setBackgroundColor(clip.getStop(0).getColor());
		endColorButton.setBackgroundColor(clip.getStop(1).getColor());
	}

	public void command_EndColor(View v) {
		pickColor(clip.getStop(1));
	}

	@Override
	public void command_Ok(View v) {
		returnObject(clip, RESULT_OK, null);
	}

	public void command_StartColor(View v) {
		pickColor(clip.getStop(0));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.gradienteditor);
			startColorButton = (Button) findViewById(R.id.startColor);
			endColorButton = (Button) findViewById(R.id.endColor);
			clip = (GradientClip) readInputObject(getIntent());
			clip.setListener(this);
			// The colour buttons use stops 0 and 1, so fewer than two stops is rejected; the
			// exception lands in the catch below.
			if (clip.getStopCount() < 2)
				throw new IllegalArgumentException();
			clip.setSize(100, 100);
			preview = (ImageView) findViewById(R.id.preview);
			RenderState rs = new RenderState(AssetStore.get(this), 1);
			ClipDrawable cd = new ClipDrawable(clip, rs, this);
			preview.setImageDrawable(cd);
			cd.setCallback(preview);
			setToolbar(R.layout.gradienteditor_main_toolbar);
			SeekBar s = (SeekBar) findViewById(R.id.angle);
			// Progress is an int, so a fractional angle is truncated here.
			s.setProgress((int) clip.getAngle());
			s.setOnSeekBarChangeListener(new AngleSeekListener(this));
			refreshColorButtons();
		} catch (Exception ex) {
			// Any failure while setting up, including a wrong input type or too few stops, is
			// shown to the user instead of crashing.
			ErrorReporter.showError(this, ex, R.string.activity_init_main_window);
		}
	}

	@Override
	public void onInvalidated() {
		modified = true;
		preview.invalidate();
	}
}
