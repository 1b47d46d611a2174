package com.obronor.lib.utils;

import android.app.Dialog;
import android.content.Context;

public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, String message) {
        super(context);
    // skeleton: body to be written
    }
}
