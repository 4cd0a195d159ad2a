package com.telrelin.PhotoBook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * This is an activity that shows a help menu.
 * 
 * The following string resources are used:
 * - mail_address, where should feature requests and bug reports be sent.
 * - subject_bug_report: the subject of a bug report mail
 * - subject_feature_request: the subject of a feature request mail
 * - website_FAQ: What website contains the FAQ for this application
 * - bug_report and feature_request: default text for the bug report and feature request mail
 */
public abstract class HelpActivity extends EditorActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		try {
			super.onCreate(savedInstanceState);
	
			// Show the help menu layout
			setContentView(R.layout.helpmenu);
			
		} catch (Exception e) {
			mError.onEssentialTaskFailed(e, R.string.activity_init_main_window);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Close on this one
		finish();
	}
	
	/*
	 * Help method for visiting a web page with frequently asked questions
	 */
	public void command_FAQ(View v) {
		try {
			openWebsite(getString(R.string.website_FAQ));
			finish();
		} catch (Exception e) {
			mError.onImportantTaskFailed(e, R.string.activity_help_website);
		}
	}
	
	/*
	 * Help method for sending bug report mail
	 */
	public void command_Bug(View v) {
		try {
			sendMail(getString(R.string.mail_address), getString(R.string.subject_bug_report), getString(R.string.bug_report));
			finish();
		} catch (Exception e) {
			mError.onImportantTaskFailed(e, R.string.activity_help_mail);
		}
	}
	
	/*
	 * Help method for sending feature request mail
	 */
	public void command_Feature(View v) {
		try {
			sendMail(getString(R.string.mail_address), getString(R.string.subject_feature_request), getString(R.string.feature_request));
			finish();
		} catch (Exception e) {
			mError.onImportantTaskFailed(e, R.string.activity_help_mail);
		}
	}
	
	/*
	 * Open the given URL in a browser.
	 */
	protected void openWebsite(String website) {
		Intent openweb = new Intent(Intent.ACTION_VIEW, Uri.parse(website));
		startActivity(openweb);
	}
	
	/*
	 * Shows a chooser for the application that should send the mail, filled out with the given
	 * address, subject and body text.
	 */
	private void sendMail(String address, String subject, String body) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

		// Attach the error log together with device information
		try {
			Uri file = writeInfoFile(); 
			sendIntent.putExtra(Intent.EXTRA_STREAM, file);
		}
		catch (Exception e) {
			// Ignore input/output errors
		}
		
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.setType("text/html");
		startActivity(Intent.createChooser(sendIntent, "Send mail..."));
	}

	private Uri writeInfoFile() throws IOException {
		File destinationFile = new File(getDataPath(), "info.log");
		InputStream input = null;
		FileOutputStream output = null;
		Writer writer = null;
		try {
			output = new FileOutputStream(destinationFile);
			input = new FileInputStream(mError.getLogFile());
			
			// Copy the error log file first
			byte[] block = new byte[4096];
			while (true) {
				int amount = input.read(block);
				if (amount == -1) break;
				output.write(block, 0, amount);
			}
			
			// Append the application and device information
			writer = new OutputStreamWriter(output);
			writer.write("\r\n"); // Add a newline
			writer.write(getPackageName()); writer.write("\r\n");
			writer.write(Integer.toString(ThemeManager.getVersion())); writer.write("\r\n");
			writer.write(Float.toString(ThemeManager.getScale())); writer.write("\r\n");
			writer.write(android.os.Build.BRAND); writer.write("\r\n");
			writer.write(android.os.Build.CPU_ABI); writer.write("\r\n");
			writer.write(android.os.Build.DEVICE); writer.write("\r\n");
			writer.write(android.os.Build.DISPLAY); writer.write("\r\n");
			writer.write(android.os.Build.FINGERPRINT); writer.write("\r\n");
			writer.write(android.os.Build.HOST); writer.write("\r\n");
			writer.write(android.os.Build.MANUFACTURER); writer.write("\r\n");
			writer.write(android.os.Build.MODEL); writer.write("\r\n");
			writer.write(android.os.Build.PRODUCT); writer.write("\r\n");
			writer.write(Integer.toString(android.os.Build.VERSION.SDK_INT)); writer.write("\r\n");
			writer.write(android.os.Build.VERSION.CODENAME); writer.write("\r\n");
			writer.write(android.os.Build.VERSION.INCREMENTAL);
		} finally {
			
			// Close the streams
			destinationFile.deleteOnExit();
			if (input != null) input.close();
			if (writer != null) writer.close();
			if (output != null) output.close();
		}
		
		return Uri.fromFile(destinationFile);
	}

}
