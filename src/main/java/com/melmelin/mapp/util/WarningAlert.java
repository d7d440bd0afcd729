package com.melmelin.mapp.util;

import android.app.AlertDialog;
import android.content.Context;

import com.melmelin.mapp.R;

/**
 * The warning dialog the screens show: a title, a message and a confirm button.
 */
public class WarningAlert {

    public static void showWarningAlert(Context context, String title, String message) {
        // The confirm button has no listener, so it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.check), null)
                .show();
    }
}
