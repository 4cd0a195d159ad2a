package com.telrelin.PhotoBook.Free;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

/**
 * Tells the user about a limit of the free version and offers the full version.
 */
public class FreeVersionLimitationNotification extends Dialog {
    /** The full version's page in the app store */
    static final String FULL_VERSION_URI = "market://details?id=com.telrelin.PhotoBook";

    public FreeVersionLimitationNotification(Context context, int titleId, int messageId) {
        super(context);
        setTitle(titleId);
        setContentView(R.layout.freeversiondialog);
        ((TextView) findViewById(R.id.message)).setText(messageId);
        findViewById(R.id.buy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openFullVersion(getContext());
                dismiss();
            }
        });
    }

    /**
     * Open the full version in the app store
     */
    static void openFullVersion(Context c) {
        c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FULL_VERSION_URI)));
    }
}
