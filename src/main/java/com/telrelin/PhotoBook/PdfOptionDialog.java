/*
 * Dialog for choosing a 1-based page range and a resolution option for PDF export. The caller sets
 * the range with setPageRange before showing it; onStart copies the values into the text fields
 * and clamps them, and the Ok, Cancel, focus and key listeners are each given this dialog. Results
 * are read back as 0-based indexes.
 */
package com.telrelin.PhotoBook;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telrelin.PhotoBook.Free.R;

public class PdfOptionDialog extends Dialog {
	private int firstPage;
	private int lastPage;
	private boolean exportResolution;
	private CheckBox resolutionCheck;
	TextView lastPageField;
	private TextView firstPageField;
	private int pageCount;

	public PdfOptionDialog(Context context) {
		super(context);
	}

	/**
	 * Converts the 1-based field value to a 0-based index.
	 */
	final int getFirstPageIndex() {
		return firstPage - 1;
	}

	/**
	 * Takes a 0-based last index: setPageRange(4, 10) shows pages 1 to 5 out of 10.
	 */
	final void setPageRange(int last, int count) {
		firstPage = 1;
		lastPage = last + 1;
		pageCount = count;
	}

	final int getLastPageIndex() {
		return lastPage - 1;
	}

	final boolean isResolutionChecked() {
		return resolutionCheck.isChecked();
	}

	/**
	 * Integer.parseInt throws NumberFormatException on empty or non-numeric field text. With
	 * pageCount 10: fields 0 and 3 become 1 and 3; 12 and 15 become 10 and 10; 5 and 2 become 5
	 * and 5.
	 */
	protected final void clampPageRange() {
		firstPage = Integer.parseInt(firstPageField.getText().toString());
		lastPage = Integer.parseInt(lastPageField.getText().toString());
		boolean modified = false;
		if (firstPage <= 0) {
			firstPage = 1;
			modified = true;
		} else if (firstPage > pageCount) {
			firstPage = pageCount;
			modified = true;
		}
		if (lastPage > pageCount) {
			lastPage = pageCount;
			modified = true;
		} else if (lastPage < firstPage) {
			lastPage = firstPage;
			modified = true;
		}
		// Fields are rewritten only when a value changed, leaving the user's text alone otherwise.
		if (modified) {
			firstPageField.setText(Integer.toString(firstPage));
			lastPageField.setText(Integer.toString(lastPage));
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.pdfdialog);
			// Stretches the dialog to full width while its height follows the content.
			getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			setCanceledOnTouchOutside(true);
			firstPageField = (TextView) findViewById(R.id.pdfFirstPage);
			lastPageField = (TextView) findViewById(R.id.pdfLastPage);
			resolutionCheck = (CheckBox) findViewById(R.id.pdfExportResolution);
			View ok = findViewById(R.id.ok);
			ok.setOnClickListener(new OkClickListener(this));
			findViewById(R.id.cancel).setOnClickListener(new CancelClickListener(this));
			firstPageField.setOnFocusChangeListener(new FirstPageFocusListener(this));
			lastPageField.setOnFocusChangeListener(new LastPageFocusListener(this));
			firstPageField.setOnKeyListener(new FirstPageKeyListener(this));
			lastPageField.setOnKeyListener(new LastPageKeyListener(this, ok));
		} catch (Exception ex) {
			ErrorReporter.log(ex);
			dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		firstPageField.setText(Integer.toString(firstPage));
		lastPageField.setText(Integer.toString(lastPage));
		resolutionCheck.setChecked(exportResolution);
		// Clamping reads the fields, so it must follow the setText calls above.
		clampPageRange();
	}
}
