package com.brirofen.android;

/**
 * Login callback.
 */
interface LoginInterface {	
	/**
	 * Called when a user has successfully logged in.
	 */
	void onLogin();
}
