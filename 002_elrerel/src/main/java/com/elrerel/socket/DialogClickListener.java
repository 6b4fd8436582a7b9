/*
 * Closes the network warning dialog and clears the flag so another warning can appear.
 */
package com.elrerel.socket;

import android.content.DialogInterface;

class DialogClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {

		dialog.dismiss();
		SocketManager.dialogIsShow = false;
	}
}
