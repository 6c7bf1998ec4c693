package com.beltetor.sdk.comm.auth;

import android.util.Log;

import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.concurrent.Callable;

/**
 * Callable that resolves a user access ID through a UserAuthProviderInterface
 */
public class UserAuthCallable implements Callable<String> {
	private final AppAuthorizationFuture _appAuthFuture;
	private final AuthUIParentInterface _uiParent;
	private UserAuthProviderInterface _userAuthProvider = null;

	protected UserAuthCallable(AppAuthorizationFuture appAuthorizationFuture,
			AuthUIParentInterface uiParent) {
		if (appAuthorizationFuture == null) {
			throw new IllegalArgumentException(
					"'appAuthFuture' cannot be NULL");
		}

		this._appAuthFuture = appAuthorizationFuture;
		this._uiParent = uiParent;
	}

	/**
	 * Built once per callable and reused by later calls.
	 */
	protected synchronized UserAuthProviderInterface getUserAuthProvider() {
		if (this._userAuthProvider == null) {
			// get the previously used user auth provider (if any) from the
			// cache
			AuthCachingManager
					.initialize(this._appAuthFuture.getAppAuthorizer()
							.getCommContext().getApplicationContext());
			UserAuthProviderAndDataCacheEntry cachedAuthProviderAndData = AuthCachingManager
					.getInstance().getUserAuthProviderAndData();
			Class<? extends UserAuthProviderInterface> cachedProviderType = (cachedAuthProviderAndData == null) ? null
					: cachedAuthProviderAndData.getUserAuthProviderType();

			this._userAuthProvider = selectProvider(cachedProviderType);
		}

		return this._userAuthProvider;
	}

	@Override
	public String call() {
		String returnToken = null;
		try {
			// get the cached access id (if any)
			AuthCachingManager
					.initialize(this._appAuthFuture.getAppAuthorizer()
							.getCommContext().getApplicationContext());
			String accessId = AuthCachingManager.getInstance().getUserAccessId();

			// get the previously used user auth provider (if any) from the
			// cache
			UserAuthProviderAndDataCacheEntry cachedProviderAndData = AuthCachingManager
					.getInstance().getUserAuthProviderAndData();

			// Cached access counts only when both an unexpired access id and a cached provider
			// record exist.
			boolean hasValidAccess = (!StringUtility.isNullOrEmpty(accessId) && (cachedProviderAndData != null));

			// get a new access id unless a cached one exists and the cached
			// provider type matches the current provider
			this._userAuthProvider = getUserAuthProvider();

			// New access is requested when nothing valid is cached, or when the cached provider
			// type does not match the current provider. Otherwise the cached id is revalidated.
			if (!hasValidAccess
					|| (cachedProviderAndData != null
							&& cachedProviderAndData.getUserAuthProviderType() != null && !cachedProviderAndData
							.getUserAuthProviderType().isInstance(
									this._userAuthProvider))) {
				// Without a UI parent, only the non-UI variants are called.
				if (this._uiParent == null) {
					accessId = this._userAuthProvider.ensureUserAccess();
				} else {
					accessId = this._userAuthProvider.ensureUserAccessWithUI();
				}
				returnToken = accessId;
			} else {
				if (this._uiParent == null) {
					hasValidAccess = this._userAuthProvider
							.validateUserAccess(accessId);
				} else {
					hasValidAccess = this._userAuthProvider
							.validateUserAccessWithUI(accessId);
				}

				// If validation fails, null is returned; this does not fall back to requesting new
				// access.
				if (hasValidAccess) {
					returnToken = accessId;
				}
			}
		} catch (Exception e) {
			// Any failure is logged and null is returned.
			Log.e(Constants.TAG, "AuthFlow: UserAuthCallable: call() failed",
					e);
		}

		return returnToken;
	}

	// creates the UserAuthProvider to use, with the UI parent when one is set
	private UserAuthProviderInterface selectProvider(
			Class<? extends UserAuthProviderInterface> cachedAuthProvider) {
		return this._uiParent != null ? new UserAuthAndroidAccountProvider(
				this._appAuthFuture, this._uiParent)
				: new UserAuthAndroidAccountProvider(this._appAuthFuture);
	}
}
