package it.norbero.callforwarding_sdk.activities;

import android.app.Activity;
import android.app.Dialog;

import it.norbero.callforwarding_sdk.R;

/**
 * One progress dialog (a spinning progress bar, not cancelable) for the whole app. show()
 * replaces a dialog that is still showing; dismiss() does nothing when none shows.
 */
public class UCFProgressDialog {

    private static UCFProgressDialog instance;
    private Dialog dialog;

    public static synchronized UCFProgressDialog getInstance() {
        if (instance == null) {
            instance = new UCFProgressDialog();
        }
        return instance;
    }

    public void show(Activity activity) {
        dismiss();
        if (activity.isFinishing()) return;
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.progress_dialog_helper);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
