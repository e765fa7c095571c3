/*
 * Dialog button handler that closes the dialog it is attached to, whatever button index it
 * receives.
 */
package app.pelralor.activities;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final PermissionFragment fragment;

    DismissListener(PermissionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
