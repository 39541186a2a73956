/*
 * Cancel button handler for the color scheme dialog; it only dismisses the dialog and leaves every
 * setting unchanged.
 */
package com.lantarel.chinesechess;

import android.content.DialogInterface;

class ColorSchemeCancelListener implements DialogInterface.OnClickListener {
	final ColorSchemeListener listener;

    ColorSchemeCancelListener (ColorSchemeListener _listener) {
    	listener = _listener;
    }
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
