package com.brirofen.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A {@link Dialog} to show messages.
 */
class MessageDialog extends Dialog {
	/**
	 * Creates an instance of {@link MessageDialog}.
	 * 
	 * @param context Application environment.
	 * @param cancelable Whether the dialog can be cancelled.
	 * @param cancelListener Listener called when the dialog is cancelled.
	 */
	private MessageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		// Every constructor calls init after super, so the title and cancelable state are the same
		// however the dialog is built.
		super(context, cancelable, cancelListener);
		
		init();
	}
	

	/**
	 * Creates an instance of {@link MessageDialog}.
	 * 
	 * @param context Application environment.
	 * @param theme Style resource for the dialog.
	 */
	private MessageDialog(Context context, int theme) {
		super(context, theme);
		
		init();
	}

	
	/**
	 * Creates an instance of {@link MessageDialog}.
	 * 
	 * @param context Application environment.
	 */
	private MessageDialog(Context context) {
		super(context);
		
		init();
	}

	
	/**
	 * Sets the title and makes the dialog cancelable.
	 */
	private void init() {
		setTitle(R.string.stma_please_check_connection);
        // Runs after super, so this overrides a false cancelable argument passed to the first
        // constructor.
        setCancelable(true);					
	}
	
	
	/**
	 * Factory for the {@link MessageDialog}.
	 * 
	 * @param context Application environment.
	 * @return {@link MessageDialog} object.
	 */
	protected static MessageDialog create(Context context) {
		// The only way to build one from outside this class; it always uses the full-screen
		// no-title theme.
		return new MessageDialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
	}
}
