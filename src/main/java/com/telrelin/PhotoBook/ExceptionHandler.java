/*
 * Reports failures for an EditorActivity. It builds a message from a string resource id, and at
 * important level and above it appends that message and a shortened stack trace to a private log
 * file. Important failures show a dismissable dialog and leave the activity running. Essential
 * failures and uncaught exceptions set RESULT_FAILED with the message and id as extras and finish
 * the activity, and the parent EditorActivity reads these in onActivityResult. postImportantError
 * queues an important report on the Handler created with the object.
 */
package com.telrelin.PhotoBook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	public static final String EXTRA_ACTIVITY_ID = "ActivityId";
	public static final String EXTRA_ERROR_MESSAGE = "ErrorMessage";
    
    /**
     * These levels are only compared in logError, where levels above NONESSENTIAL are written to
     * the log file.
     */
    public static final int ERRORLEVEL_UNCAUGHT = 6;
    public static final int ERRORLEVEL_ESSENTIAL = 5;
    public static final int ERRORLEVEL_IMPORTANT = 4;
    public static final int ERRORLEVEL_NONESSENTIAL = 3;
    public static final int ERRORLEVEL_WARNING = 2;
    public static final int ERRORLEVEL_DEBUG = 1;
    public static final int ERRORLEVEL_OK = 0;

    /**
     * The first result code Android leaves free for app use.
     */
    public static final int RESULT_FAILED = Activity.RESULT_FIRST_USER;

    /**
     * Bound to the looper of the constructing thread, which is the activity's thread when created
     * as an EditorActivity field.
     */
    private final Handler mHandler = new Handler();

    private EditorActivity mActivity;
    private String mLogTag;

	private Thread.UncaughtExceptionHandler mOriginalHandler;
	
	public ExceptionHandler(EditorActivity activity, String logTag) {
		mActivity = activity;
        mLogTag = logTag;
        
        // register this error handler
        mOriginalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Each new instance replaces the process default and keeps the previous one in
        // mOriginalHandler. An uncaught exception therefore passes through every handler in the
        // chain, and each one finishes its own activity.
        Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	public void uncaughtException(Thread thread, Throwable ex) {
        // Id 0 selects the generic "unexpected error" text.
        onEssentialTaskFailed(ex, 0);

        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, ex);
        }
	}
	
	/**
	 * Id 0 gives a fixed text. Otherwise the resource fills "An error occured while %s.", and
	 * extraInfo fills any format placeholders in it; for example, "saving %s" with "a.xml" gives
	 * "An error occured while saving a.xml.". If the lookup or formatting fails, the "unknown
	 * error" text is used.
	 */
	private String toString(int whatWasDoing, Object extraInfo) {
		String msg = null;
		
		if (whatWasDoing == 0) {
			msg = "An unexpected error occured.";
		}
		else {
			msg = "An unknown error occured.";
			try {
	            String base = "An error occured while " + mActivity.getString(whatWasDoing) + ".";
                msg = (extraInfo != null) ? String.format(base, extraInfo) : base;
			}
            catch (Exception ex) {
                // ignore
            }
		}
		
		return msg;
	}

    /**
     * The dialog cannot be cancelled. With finishActivity set, a closing notice is appended and OK
     * finishes the activity instead of just dismissing the dialog.
     */
    public void showError(String message, final boolean finishActivity) {

        try {
            String caption = "Sorry!";

            AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity);
            dlg.setTitle(caption);
            dlg.setMessage(finishActivity ? message + "\nThe program will now close." : message);
            dlg.setCancelable(false);
            dlg.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (finishActivity) {
                        mActivity.finish();
                    }
                    else {
                        dialog.dismiss();
                    }
                }
            });

            dlg.show();
        }
        catch (Exception ex) {
            // If even the dialog fails, the failure escalates to essential, which finishes the
            // activity.
            onEssentialTaskFailed(ex, R.string.activity_show_error_dialog);
        }
    }
	
	/**
	 * Returns the full trace text, or null if ex is null or printing fails.
	 */
	private String getStackTrace(Throwable ex) {
		String stackTrace = null;

		if (ex != null) {
			try {
				StringWriter sw = new StringWriter(1024);
				PrintWriter pw = new PrintWriter(sw);
				ex.printStackTrace(pw);
				pw.close();
				sw.close();
				
				stackTrace = sw.toString();
			}
			catch (Exception e) {
				// ignore this error
			}
		}
		
		return stackTrace;
	}

    public void onNonEssentialTaskFailed(Throwable ex, int whatWasDoing) {
        // Level 3 is not above NONESSENTIAL, so this only formats the message: nothing is written
        // to the file and nothing is shown.
        logError(ex, whatWasDoing, null, ERRORLEVEL_NONESSENTIAL);
    }

    /**
     * Returns the formatted message even when writing the file fails; that failure goes to logcat
     * instead.
     */
    private String logError(Throwable ex, int whatWasDoing, Object extraInfo, int errorLevel) {
        String msg = "<unknown>";

        try {
            msg = toString(whatWasDoing, extraInfo);
            if (errorLevel > ERRORLEVEL_NONESSENTIAL) {
                String stackTrace = getStackTrace(ex);
                logToFile(msg, stackTrace);
            }
        }
        catch (Exception e) {
            Log.e(mLogTag, "", e);
        }

        return msg;
    }

    public void onImportantTaskFailed(Throwable ex, int whatWasDoing) {
        onImportantTaskFailed(ex, whatWasDoing, null);
    }
    public void onImportantTaskFailed(Throwable ex, int whatWasDoing, Object extraInfo) {
        String msg = logError(ex, whatWasDoing, extraInfo, ERRORLEVEL_IMPORTANT);
        
        showError(msg, false);
	}

    public void onEssentialTaskFailed(Throwable ex, int whatWasDoing) {
        onEssentialTaskFailed(ex, whatWasDoing, null);
    }

    /**
     * Logs to the file and to logcat, then hands the message and id to the parent through the
     * result. If any step throws, the activity is still finished.
     */
    public void onEssentialTaskFailed(Throwable ex, int whatWasDoing, Object extraInfo) {
        try {
            String msg = logError(ex, whatWasDoing, extraInfo, ERRORLEVEL_ESSENTIAL);
            Log.e(mLogTag, msg, ex);
            
        	Intent result = new Intent();
        	result.putExtra(EXTRA_ACTIVITY_ID, whatWasDoing);
        	result.putExtra(EXTRA_ERROR_MESSAGE, msg);
        	mActivity.setResult(RESULT_FAILED, result);
        	mActivity.finish();
        }
        catch (Exception e) {
        	mActivity.finish();
        }
    }
	
	private void logToFile(String logEntry, String stackTrace) throws IOException {
		BufferedWriter bw = null;
		
		try {
           
            File logFile = getLogFile();
            // The file keeps growing until it passes 100000 bytes. The next entry then overwrites
            // it and starts it fresh.
            boolean append = logFile.exists() && logFile.length() <= 100000;
            bw = new BufferedWriter(new FileWriter(logFile, append));
            bw.write(SimpleDateFormat.getDateTimeInstance().format(new Date()));
            bw.newLine();

			bw.write(logEntry);
			bw.newLine();
			
			if (stackTrace != null) {
                // Only the first 512 characters of the trace are kept, followed by a blank line
                // that separates entries.
                int len = Math.min(512, stackTrace.length());
                bw.write(stackTrace.substring(0, len));
                bw.newLine();
                bw.newLine();
            }
		}
		finally {
			if (bw != null) bw.close();
		}
	}

    File getLogFile() {
        // Stored in the app's private files folder.
        return new File(mActivity.getFilesDir(), "info.log");
    }

    /**
     * Can be called from any thread. The report runs later on mHandler's thread, where the dialog
     * is built.
     */
    public void postImportantError(final Throwable ex, final int whatWasDoing, final Object extraInfo) {

        mHandler.post(new Runnable() {
            public void run() {
                onImportantTaskFailed(ex, whatWasDoing, extraInfo);
            }
        });
    }
}
