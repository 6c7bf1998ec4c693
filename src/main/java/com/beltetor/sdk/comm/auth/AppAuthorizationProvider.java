/*
 * Obtains the app authorization token, preferring a cached unexpired token over a network call
 * through AuthorizationServiceProxy. authorizeApplication() records whether a call was made,
 * whether the result was blacklisted or unsupported, and the TTL in fields that the getters expose
 * afterwards. Each cache access first initializes AuthCachingManager from the comm context's
 * application context.
 */
package com.beltetor.sdk.comm.auth;

import android.util.Log;

import com.beltetor.sdk.comm.AuthorizationServiceProxy;
import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.Operation;
import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.data.MetadataValue;
import com.beltetor.sdk.exceptions.AuthException;
import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class AppAuthorizationProvider implements AppAuthorizationProviderInterface {
	private CommContext _commContext = null;
	/**
	 * Null until authorizeApplication() decides; each run resets this and _authCallMade to null
	 * but leaves _ttl from earlier runs.
	 */
	private Boolean _isBlacklistedOrUnsupported = null;
	private Boolean _authCallMade = null;
	private Long _ttl = null;

	protected AppAuthorizationProvider(CommContext commContext) {
		if (commContext == null) {
			throw new IllegalArgumentException("'commContext' cannot be NULL");
		}

		this._commContext = commContext;
	}

	@Override
	public CommContext getCommContext() {
		return this._commContext;
	}

	@Override
	public boolean isUINeeded() {
		return false;
	}

	@Override
	public boolean isProviderDataValid() {
		boolean tokenExists = false;

		// Provider data is device metadata plus SDK values, so a non-empty map is required before
		// the cached token counts; an empty map yields false without touching the cache.
		if (getProviderData() != null && getProviderData().size() > 0) {
			AuthCachingManager
			.initialize(getCommContext().getApplicationContext());
			tokenExists = (AuthCachingManager.getInstance().getAuthToken() != null);
		}

		return tokenExists;
	}

	@Override
	public Map<String, MetadataValue> getProviderData() {
		Map<String, MetadataValue> returnValue = new HashMap<String, MetadataValue>();

		returnValue.putAll(this._commContext.getDeviceMetadata()
				.getMetadataWithReliability());
		AuthMetadataUtility.addSDKMetadataValues(returnValue);

		return returnValue;
	}

	@Override
	public String getProviderFilter() {
		return "app";
	}

	@Override
	public Boolean authCallWasMade() {
		return this._authCallMade;
	}

	@Override
	public Long getTTL() {
		return this._ttl;
	}

	@Override
	public Boolean isBlacklistedOrUnsupported() {
		return this._isBlacklistedOrUnsupported;
	}

	@Override
	/**
	 * This method will either retrieve the previously cached auth token, or
	 * retrieve a new one
	 * 
	 * @return auth token
	 */
	public String authorizeApplication() {
		String returnToken = null;
		try {
			this._authCallMade = null;
			this._isBlacklistedOrUnsupported = null;
			AuthCachingManager.initialize(getCommContext()
					.getApplicationContext());

			String authToken = AuthCachingManager.getInstance().getAuthToken();
			// A cached token skips the network: it is pushed into the comm context and both flags
			// are set false, while _ttl is left unchanged.
			if (!StringUtility.isNullOrEmpty(authToken)) {
				getCommContext().setAuthToken(authToken);
				this._authCallMade = false;
				this._isBlacklistedOrUnsupported = false;
			} else {
				Operation authOperation = AuthorizationServiceProxy
						.getInstance().authorize(getCommContext(), this);
				Result result = null;
				try {
					// Blocks until the operation completes; interruption or failure is wrapped in
					// AuthException, reaches the outer catch, and the method returns null.
					result = authOperation.get();
				} catch (InterruptedException e) {
					throw new AuthException(e);
				} catch (ExecutionException e) {
					throw new AuthException(e);
				}

				// A null result returns null with both flags still null.
				if (result == null) {
					return null;
				} else {
					if (result.isSuccessfulResponse()) {
						// a successful result is the only result we persist
						AuthCachingManager
								.initialize(getCommContext()
										.getApplicationContext());
						AuthCachingManager.getInstance().setClaimsFromResult(
								result);
					}

					try {
						this._isBlacklistedOrUnsupported = result
								.checkForBlacklistedOrUnsupported(this._commContext);
					} catch (JSONException e) {
						throw new AuthException(e);
					}

					// A blacklisted or unsupported result returns null with _authCallMade still
					// null; otherwise the TTL comes from the ExpiresOn claim, or 172800000 ms (48
					// hours) when none is found.
					if (this._isBlacklistedOrUnsupported) {
						return null;
					} else {
						this._authCallMade = true;
						this._ttl = AuthCachingManager.getTTLFromResultBody(
								result, 172800000L);
					}
				}
			}

			// The returned token is whatever the comm context holds after either branch, not a
			// value read from the result here.
			returnToken = getCommContext().getAuthToken();
		} catch (Exception e) {
			Log.e(Constants.TAG,
					"AuthFlow: authorizeApplication() failed", e);
		}

		return returnToken;
	}
}
