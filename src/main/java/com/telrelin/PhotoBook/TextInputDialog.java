/*
 * Shows a dialog holding a single full-width EditText and exchanges its text with the caller
 * through Callback. The initial text comes from getInitialText, and onTextChanged receives the
 * entry when Enter is pressed or when the dialog is cancelled, for example by a touch outside it.
 */
package com.telrelin.PhotoBook;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * This is a simple text input dialog 
 */
public class TextInputDialog extends Dialog {
	public interface Callback {
		void onTextChanged(String text);
		String getInitialText();
	}
	/** The edit text view */
	private EditText mText;
	/** The callback */
	private Callback mCallback;
	
	/**
	 * Create a dialog with a context
	 * @param context
	 */
	public TextInputDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mText = new EditText(getContext());
		setContentView(mText);
		getWindow().setLayout(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		setCanceledOnTouchOutside(true);
		// setCallback may run before onCreate, while mText is still null, so the initial text is
		// also filled in here.
		if (mCallback != null) {
			mText.setText(mCallback.getInitialText());
		}
		mText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					ok();
					// dismiss, unlike cancel, does not run the cancel listener.
					dismiss();
					return true;
				}
				return false;
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			    ok();			
			}
		});
	}

	/**
	 * Report the entered text to the callback.
	 */
	private void ok() {
		if (mCallback != null) {
			mCallback.onTextChanged(mText.getText().toString());
		}
	}

	public void setCallback(Callback callback) {
		mCallback = callback; 
		// After onCreate the view exists, so a new callback's initial text is shown at once.
		if (mCallback != null && mText != null) {
			mText.setText(mCallback.getInitialText());
		}
	}

	/**
	 * Set the text in the edit box
	 */
	public void setText(String text) {
		// Calls made before onCreate are ignored because the view does not exist yet.
		if (mText != null) {
			mText.setText(text);
		}
	}
}
