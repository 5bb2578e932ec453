/*
 * show() builds the dialog, sets the loading text, turns off cancelling, shows the dialog and
 * returns it. The caller must keep the returned dialog and dismiss it when the work ends, because
 * the user cannot close it.
 */
package com.cyvibex.core.widget;

import android.app.ProgressDialog;
import android.content.Context;

import com.cyvibex.core.R;

/**
 * Loading dialog that the user can't cancel.
 */
public class DialogProgress extends ProgressDialog {

    public DialogProgress(Context context) {
        super(context);
    }

    public static DialogProgress show(Context context) {
        DialogProgress dialog = new DialogProgress(context);
        dialog.setMessage(context.getString(R.string.app_loading));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
