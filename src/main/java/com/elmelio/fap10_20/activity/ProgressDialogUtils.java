package com.elmelio.fap10_20.activity;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogUtils {

    private static ProgressDialog mProgressDialog;
    private static Context mDialogContext;

     /**
      * Keeps a single dialog. While one exists for the same context, later calls reshow it and
      * ignore the new message; a call with another context replaces it with a new dialog.
      */
     public static void showProgressDialog(Context context, CharSequence message) {
        if (mProgressDialog != null && mDialogContext != context) {
            if (mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                    // The window of the previous context is already gone.
                }
            }
            mProgressDialog = null;
            mDialogContext = null;
        }
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(context, "", message);
            mProgressDialog.setCancelable(false);
            mDialogContext = context;
        } else {
            mProgressDialog.show();
        }
    }

    public static void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            mDialogContext = null;
        }
    }

}
