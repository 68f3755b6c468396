package com.elmelio.fap10_20.activity;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogUtils {

    private static ProgressDialog mProgressDialog;

     /**
      * Keeps a single dialog. While one exists, later calls reshow it and ignore the new context
      * and message.
      */
     public static void showProgressDialog(Context context, CharSequence message) {
        if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(context, "", message);
            mProgressDialog.setCancelable(false);
        } else {
            mProgressDialog.show();
        }
    }

    public static void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

}
