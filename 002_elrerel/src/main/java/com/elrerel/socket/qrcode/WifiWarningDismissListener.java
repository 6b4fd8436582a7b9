/*
 * Closes the dialog when its button is pressed, with no other action.
 */
package com.elrerel.socket.qrcode;

import android.content.DialogInterface;

final class WifiWarningDismissListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
