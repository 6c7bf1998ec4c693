/*
 * Runs app authorization as a Callable for use in a FutureTask: call() asks a lazily built
 * provider for a token and returns null when none is produced or when any exception is thrown,
 * which is only logged.
 */
package com.beltetor.sdk.comm.auth;

import android.util.Log;

import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.utilities.Constants;

import java.util.concurrent.Callable;

public class AppAuthorizationCallable implements Callable<String> {
	private CommContext _commContext;
	private AppAuthorizationProviderInterface _appAuthorizer;

	protected AppAuthorizationCallable(CommContext commContext) {
		if (commContext == null) {
			throw new IllegalArgumentException("'commContext' cannot be NULL");
		}
		this._commContext = commContext;
	}

	/**
	 * Synchronized so concurrent callers share one provider, whose TTL and flag state stays
	 * readable after call() has run.
	 */
	protected synchronized AppAuthorizationProviderInterface getAppAuthorizer() {
		if (this._appAuthorizer == null) {
			this._appAuthorizer = new AppAuthorizationProvider(this._commContext);
		}

		return this._appAuthorizer;
	}

	@Override
	public String call() {
		String returnToken = null;
		try {
			AppAuthorizationProviderInterface appAuthorizer = getAppAuthorizer();

			returnToken = appAuthorizer.authorizeApplication();
		} catch (Exception e) {
			Log.e(Constants.TAG,
					"AuthFlow: AppAuthorizationCallable: call() failed", e);
		}

		return returnToken;
	}
}
