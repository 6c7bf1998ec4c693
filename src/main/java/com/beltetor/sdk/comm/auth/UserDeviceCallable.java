/*
 * Runs the user-device step of the auth flow as a Callable: it lazily builds a UserDeviceProvider
 * from the app-authorization and user-access futures and returns that provider's ensureUserDevice
 * result.
 */
package com.beltetor.sdk.comm.auth;

import android.util.Log;

import com.beltetor.sdk.utilities.Constants;

import java.util.concurrent.Callable;

public class UserDeviceCallable implements Callable<String>
{
	private final UserAuthFuture _userAccessFuture;
	private final AppAuthorizationFuture _appAuthFuture;

	private UserDeviceProviderInterface _userDeviceProvider;
	
	protected UserDeviceCallable(AppAuthorizationFuture appAuthFuture, UserAuthFuture userAccessFuture)
	{
		this._userDeviceProvider = null;
		
		if (userAccessFuture == null)
		{
			throw new IllegalArgumentException("'userAccessFuture' can not be NULL");
		}
		
		if (appAuthFuture == null)
		{
			throw new IllegalArgumentException("'appAuthFuture' can not be NULL");
		}

		_userAccessFuture = userAccessFuture;
		_appAuthFuture = appAuthFuture;
	}
	
	/**
	 * Built on first use and reused on later calls; the check is not synchronized.
	 */
	protected UserDeviceProviderInterface getUserDeviceProvider()
	{
		if (_userDeviceProvider == null)
		{
			_userDeviceProvider = new UserDeviceProvider(_appAuthFuture, _userAccessFuture);
		}
		
		return _userDeviceProvider;
	}
	
	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public String call()
	{
		String userDeviceId = null;
		
		try
		{
			userDeviceId = getUserDeviceProvider().ensureUserDevice();
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, so the caller sees a failure only as a null
			// device ID.
			Log.e(Constants.TAG, "AuthFlow: UserDeviceCallable: call() failed", e);
		}
		
		return userDeviceId;
	}
}
