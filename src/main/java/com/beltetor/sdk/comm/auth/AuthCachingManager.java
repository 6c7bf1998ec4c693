/*
 * Persists authorization state in two named CachingManager stores: "authCache" holds the auth
 * token, user access id, user device id and a Base64-serialized provider-and-data entry, while
 * "claimsAndCapsCache" holds claims and capabilities under prefixed keys. One process-wide
 * instance exists; initialize() must run before getInstance(), and later initialize() calls with
 * another context are ignored. Lifetimes come from the response's ExpiresOn claim via
 * getTTLFromResultBody with a 48-hour default, while device id and provider data use
 * Long.MAX_VALUE.
 */
package com.beltetor.sdk.comm.auth;

import android.content.Context;
import android.util.Log;

import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.data.CacheEntry;
import com.beltetor.sdk.data.CachingManager;
import com.beltetor.sdk.exceptions.CachingException;
import com.beltetor.sdk.utilities.Base64;
import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This manager is responsible for caching all auth related information This
 * includes the token, userAccessId, userDevicedId, claims and capabilities
 * 
 */
final class AuthCachingManager {
	/**
	 * Prefixes keep both kinds apart in one store: key "a" is stored as "claims.a" or
	 * "capabilities.a".
	 */
	private final static String _KeyPrefixClaims = "claims.";
	private final static String _KeyPrefixCaps = "capabilities.";

	private final static String _KeyAuthenticationToken = "authenticationToken";
	private final static String _KeyUserAccessID = "userAccessId";
	private final static String _KeyUserDeviceID = "userDeviceId";
	private final static String _KeyUserAuthProviderAndData = "userAuthProviderAndData";

	private final CachingManager _authCachingManager;
	private final CachingManager _claimsAndCapsCachingManager;

	private static AuthCachingManager _Instance = null;

	private AuthCachingManager(Context androidContext) {
		if (androidContext == null) {
			throw new IllegalArgumentException("'androidContext' can not be NULL");
		}

		this._authCachingManager = new CachingManager(androidContext,
				"authCache");
		this._claimsAndCapsCachingManager = new CachingManager(androidContext,
				"claimsAndCapsCache");
	}

	/**
	 * Synchronized so racing first calls create only one instance.
	 */
	protected static synchronized void initialize(Context androidContext) {
		if (_Instance == null) {
			_Instance = new AuthCachingManager(androidContext);
		}
	}

	protected static AuthCachingManager getInstance() {
		if (_Instance == null) {
			throw new IllegalStateException(
					"AuthenticationCachingManager.initialize() must be called first");
		}

		return _Instance;
	}

	/**
	 * An empty stored value is reported as null, so callers need only a null check; expired
	 * entries are filtered by getUnexpiredCacheEntry.
	 */
	protected final String getAuthToken() {
		String authToken = null;
		CacheEntry entry = this._authCachingManager
				.getUnexpiredCacheEntry(_KeyAuthenticationToken);

		if (entry != null) {
			String entryValue = entry.getValue();
			if (!StringUtility.isNullOrEmpty(entryValue)) {
				authToken = entryValue;
			}
		}

		return authToken;
	}

	protected final void setAuthToken(String authToken, Long lifeTimeMS) {
		this._authCachingManager.updateCache(_KeyAuthenticationToken,
				authToken, lifeTimeMS, null, null);
	}

	protected final void deleteAuthToken() {
		this._authCachingManager.removeCacheEntry(_KeyAuthenticationToken);
	}

	protected final String getUserAccessId() {
		String userAccessId = null;
		CacheEntry entry = this._authCachingManager
				.getUnexpiredCacheEntry(_KeyUserAccessID);

		if (entry != null) {
			String entryValue = entry.getValue();
			if (!StringUtility.isNullOrEmpty(entryValue)) {
				userAccessId = entryValue;
			}
		}

		return userAccessId;
	}

	/**
	 * The access id lifetime comes from the result's ExpiresOn claim, or 48 hours if none is
	 * found.
	 */
	protected final void setUserAccessId(String accessId, Result result) {
		Long ttl = getTTLFromResultBody(result, 172800000L);
		this._authCachingManager.updateCache(_KeyUserAccessID, accessId, ttl,
				null, null);
	}

	protected final String getUserDeviceId() {
		String userDeviceLookupId = null;
		// Reads via getCacheEntry rather than getUnexpiredCacheEntry; the value is written with a
		// Long.MAX_VALUE lifetime.
		CacheEntry entry = this._authCachingManager.getCacheEntry(_KeyUserDeviceID);

		if (entry != null) {
			String entryValue = entry.getValue();
			if (!StringUtility.isNullOrEmpty(entryValue)) {
				userDeviceLookupId = entryValue;
			}
		}

		return userDeviceLookupId;
	}

	protected final void setUserDeviceId(String userDeviceLookupId) {
		this._authCachingManager.updateCache(_KeyUserDeviceID,
				userDeviceLookupId, Long.MAX_VALUE, null, null);
	}

	/**
	 * Returns null when nothing is cached, the stored string is empty, or decoding or the cast
	 * fails; failures are logged, not thrown.
	 */
	public final UserAuthProviderAndDataCacheEntry getUserAuthProviderAndData() {
		UserAuthProviderAndDataCacheEntry returnValue = null;

		CacheEntry entry = this._authCachingManager
				.getCacheEntry(_KeyUserAuthProviderAndData);
		if (entry == null) {
		} else {
			String serializedEntry = entry.getValue();
			if (StringUtility.isNullOrEmpty(serializedEntry)) {
			} else {
				try {
					returnValue = (UserAuthProviderAndDataCacheEntry) Base64
							.decodeToObject(serializedEntry);
				} catch (Exception e) {
					Log.e(Constants.TAG, "AuthFlow: Deserialization of UserAuthProviderAndDataCacheEntry failed", e);
				}
			}
		}

		return returnValue;
	}

	protected final void setUserAuthProviderAndData(
			UserAuthProviderAndDataCacheEntry authProviderAndData) {
		String authProviderAndDataValue = null;

		try {
			// Encoded to a Base64 string because cache values are strings; an encoding IOException
			// surfaces as an unchecked CachingException.
			authProviderAndDataValue = Base64
					.encodeObject(authProviderAndData);
		} catch (IOException e) {
			throw new CachingException(e);
		}

		this._authCachingManager
				.updateCache(_KeyUserAuthProviderAndData,
						authProviderAndDataValue,
						Long.MAX_VALUE, null, null);
	}

	/**
	 * Removes the token, access id and device id, but leaves the provider-and-data entry and the
	 * claims and capabilities store untouched.
	 */
	protected final void clearCache() {
		this._authCachingManager.removeCacheEntry(_KeyAuthenticationToken);
		this._authCachingManager.removeCacheEntry(_KeyUserAccessID);
		this._authCachingManager.removeCacheEntry(_KeyUserDeviceID);
	}

	protected final Map<String, String> getCapabilities() {
		Map<String, String> capMap = new HashMap<String, String>();

		List<CacheEntry> claims;

		try {
			claims = this._claimsAndCapsCachingManager.getAllCacheEntries();
		} catch (URISyntaxException e) {
			throw new CachingException(e);
		}

		// Only capability entries are kept, with the prefix stripped, so "capabilities.a" becomes
		// key "a"; claims are skipped and the returned map cannot be modified.
		for (CacheEntry cacheEntry : claims) {
			if (cacheEntry.getName().startsWith(_KeyPrefixCaps)) {
				capMap.put(
						cacheEntry.getName().substring(_KeyPrefixCaps.length()),
						cacheEntry.getValue());
			}
		}

		return Collections.unmodifiableMap(capMap);
	}

	/**
	 * Requires a non-null, successful result with a JSON body; all existing claims and
	 * capabilities are dropped before writing, so a response lacking them leaves that store empty.
	 */
	protected final void setClaimsFromResult(Result result) {
		if (result == null) {
			throw new IllegalArgumentException("'result' cannot be NULL");
		}

		if (!result.isSuccessfulResponse()) {
			throw new IllegalArgumentException(
					"setClaimsFromResult() can only be called for a successful response");
		}

		if (result.getResponseJson() == null) {
			throw new IllegalArgumentException(
					"setClaimsFromResult() can only be called for a result with a response body");
		}

		// drop the previously cached claims and capabilities
		this._claimsAndCapsCachingManager.removeCacheEntries();

		// One TTL, from the ExpiresOn claim or the 48-hour default, is applied to every claim and
		// capability written.
		Long ttl = getTTLFromResultBody(result, 172800000L);
		if (result != null && result.isSuccessfulResponse()
				&& (result.getResponseJson() != null)
				&& (result.getResponseJson().has("return"))) {

			try {
				// If reading the claims array throws, the error is logged and capabilities are not
				// written either.
				if ((result.getResponseJson().getJSONObject("return")
						.has("claims"))) {
					JSONArray claims = result.getResponseJson()
							.getJSONObject("return").getJSONArray("claims");
					addClaimsToCache(claims, _KeyPrefixClaims, ttl);
				}
				if ((result.getResponseJson().getJSONObject("return")
						.has("capabilities"))) {
					JSONArray capabilities = result.getResponseJson()
							.getJSONObject("return")
							.getJSONArray("capabilities");
					addClaimsToCache(capabilities, _KeyPrefixCaps, ttl);
				}
			} catch (Exception e) {
				Log.e(Constants.TAG,
						"AuthFlow: setClaimsFromResult() failed", e);
			}
		}
	}

	private void addClaimsToCache(JSONArray claims, String keyPrefix, long ttl) {
		if (claims == null) {
			throw new IllegalArgumentException("'claims' cannot be NULL");
		}

		if (StringUtility.isNullOrEmpty(keyPrefix)) {
			throw new IllegalArgumentException(
					"'keyPrefix' cannot be NULL or empty");
		}

		// Zero is allowed because getTTLFromResultBody clamps past expiry times to 0.
		if (ttl < 0) {
			throw new IllegalArgumentException("'ttl' cannot be less than zero");
		}

		for (int ii = 0; ii < claims.length(); ii++) {
			// Each element has its own try, so a malformed element or one missing key or value is
			// logged and skipped while the rest are still cached.
			try {
				JSONObject curClaim = claims.getJSONObject(ii);
				String curKey = curClaim.getString("key");
				String curValue = curClaim.getString("value");

				// Entries with an empty key or value are skipped silently.
				if (!StringUtility.isNullOrEmpty(curKey)
						&& !StringUtility.isNullOrEmpty(curValue)) {
					String fullKey = String.format("%1$s%2$s", keyPrefix,
							curKey);

					this._claimsAndCapsCachingManager.updateCache(fullKey,
							curValue, ttl, null, null);
				}
			} catch (Exception e) {
				Log.e(Constants.TAG,
						"AuthFlow: setClaimsFromResult() failed", e);
			}
		}
	}

	/**
	 * Scans return.claims for a claim keyed ExpiresOn, treats its value as epoch milliseconds and
	 * returns the time left until it; for example, ExpiresOn 5000 ms after now gives 5000, and if
	 * several ExpiresOn claims exist the last one wins.
	 */
	protected static Long getTTLFromResultBody(Result result, Long defaultTTL) {
		Long ttl = null;

		if (result != null) {
			try {
				if (result.isSuccessfulResponse()
						&& (result.getResponseJson() != null)
						&& (result.getResponseJson().has("return"))
						&& result.getResponseJson().getJSONObject("return")
						.has("claims")) {
					JSONArray claims = result.getResponseJson()
							.getJSONObject("return").getJSONArray("claims");
					for (int ii = 0; ii < claims.length(); ii++) {
						JSONObject curClaim = claims.getJSONObject(ii);
						String curKey = curClaim.getString("key");

						if ("ExpiresOn".equals(curKey)) {
							long expiresOnMS = curClaim.getLong("value");

							ttl = expiresOnMS - System.currentTimeMillis();

							// An expiry at or before now, such as 2000 ms ago giving -2000, is
							// logged and clamped to 0.
							if (ttl <= 0) {
								Log.w(Constants.TAG,
										String.format(
												"AuthFlow: getTTLFromClaimsResult() parsed an ExpiresOn of %1$d resulting in a TTL of %2$d",
												expiresOnMS, ttl));

								ttl = 0L;
							}
						}
					}
				}
			} catch (Exception e) {
				// On a parse error, a TTL already set before it is kept; otherwise the default is
				// used.
				Log.e(Constants.TAG,
						"AuthFlow: getTTLFromClaimsResult() failed", e);
			}
		}

		// Falls back to defaultTTL when the result is null or unsuccessful or has no ExpiresOn
		// claim.
		return (ttl != null) ? ttl : defaultTTL;
	}
}
