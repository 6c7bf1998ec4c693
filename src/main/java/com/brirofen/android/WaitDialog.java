/*
 * A full-screen translucent loading dialog that cannot be cancelled and is built only through
 * create.
 */
package com.brirofen.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

class WaitDialog extends Dialog {

	private WaitDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	private WaitDialog(Context context, int theme) {
		super(context, theme);
	}

	private WaitDialog(Context context) {
		super(context);
	}

	static WaitDialog create(Context context) {
		return new WaitDialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.stma_dialog_wait);
		setTitle("Loading ...");
		setCancelable(false);
	}
}
