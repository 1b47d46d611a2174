/*
 * Builds a title-less dialog whose content is a spinning progress indicator beside the given
 * message, for a caller to show while work runs.
 */
package com.obronor.lib.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A wait dialog: a spinner and a message.
 */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, String message) {
        super(context);
        // The no-title request has to come before setContentView, or the Dialog throws instead of
        // dropping the title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // These paddings are raw pixels, not dp, so the gaps look smaller on denser screens.
        content.setPadding(30, 30, 30, 30);
        content.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(30, 0, 0, 0);
        content.addView(text);
        setContentView(content);
    }
}
