package com.telrelin.PhotoBook;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AutoProgressDialogImpl extends ProgressDialog implements AutoProgressDialog {
    private boolean mCancelAfterAction = false;
   public AutoProgressDialogImpl(Context context) {
        super(context);
    }
     public AutoProgressDialogImpl(Context context, int theme) {
        super(context, theme);
    }
    /**
     *  Run action in a seperate thread and hide the dialog after finishing.
     * @param action Action to run.
     * @param afterwards Posted to the calling thread after the action has run,
     *           unless cancelAfterAction was called.
     */
    @Override
    public void execute(final Runnable action, final Runnable afterwards) {
        show();
        final Handler handler = new Handler();
        Thread t = new Thread() {
            public void run() {
                Looper.prepare();
                action.run();
                dismiss();
                if (!mCancelAfterAction) {
                    handler.post(afterwards);
                }
            }
        };
        t.start();
    }
    @Override
    public void cancelAfterAction() {
        mCancelAfterAction = true;
    }
}
