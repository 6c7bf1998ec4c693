/*
 * Makes sure the CommContext carries a user device ID once the app-authorization token and the
 * user access ID are ready. ensureUserDevice waits on both futures in turn, then takes the device
 * ID cached through AuthCachingManager or, if there is none, asks UserServiceProxy to ensure one
 * and reads the "id" field of the response's "return" object. On success it stores the ID on the
 * context and in the cache, and caches the auth token when a fresh authorization call was made.
 * The blacklisted-or-unsupported flag is shared between ensureUserDevice and its getter.
 */
package com.beltetor.sdk.comm.auth;

import android.util.Log;

import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.Operation;
import com.beltetor.sdk.comm.RequestUtilities;
import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.comm.UserServiceProxy;
import com.beltetor.sdk.data.MetadataValue;
import com.beltetor.sdk.data.MetadataValue.MetadataReliability;
import com.beltetor.sdk.exceptions.CommunicationException;
import com.beltetor.sdk.exceptions.ServiceException;
import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class UserDeviceProvider implements UserDeviceProviderInterface
{
	private final UserAuthFuture _userAccessFuture;
	private final AppAuthorizationFuture _appAuthFuture;
	/**
	 * Stays null until ensureUserDevice runs; each run resets it to false, and only a failed
	 * ensure response can turn it true.
	 */
	private Boolean _isBlacklistedOrUnsupported = null;
	
	/**
	 * getProviderData always stores an entry under this key, so isProviderDataValid and
	 * ensureUserDevice can read it back without a null check.
	 */
	public final static String UserDeviceIdKey = "userDeviceId";
	
	protected UserDeviceProvider(AppAuthorizationFuture appAuthProviderFuture, UserAuthFuture userAuthProviderFuture)
	{
		_userAccessFuture = userAuthProviderFuture;
		_appAuthFuture = appAuthProviderFuture;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.beltetor.sdk.comm.auth.UserDeviceProviderInterface#getCommContext()
	 */
	@Override
    public CommContext getCommContext()
    {
    	// The context is borrowed from the user-access future's provider, so that future must
    	// expose its provider before this is called.
    	return _userAccessFuture.getUserAuthProvider().getCommContext();
    }
    
	/*
	 * (non-Javadoc)
	 * @see com.beltetor.sdk.comm.auth.UserDeviceProviderInterface#isBlacklistedOrUnsupported()
	 */
	@Override
    public Boolean isBlacklistedOrUnsupported()
    {
    	return _isBlacklistedOrUnsupported;
    }
    
	/*
	 * (non-Javadoc)
	 * @see com.beltetor.sdk.comm.auth.UserDeviceProviderInterface#isUINeeded()
	 */
	@Override
    public boolean isUINeeded()
    {
		return false;
    }
    
	/*
	 * (non-Javadoc)
	 * @see com.beltetor.sdk.comm.auth.UserDeviceProviderInterface#isProviderDataValid()
	 */
	@Override
    public boolean isProviderDataValid()
    {
    	// True only when a non-empty device ID is cached; a missing or empty ID gives
    	// NOT_AVAILABLE.
    	return MetadataReliability.AVAILABLE.equals(getProviderData().get(UserDeviceProvider.UserDeviceIdKey).getReliability());
    }
    
	/*
	 * (non-Javadoc)
	 * @see com.beltetor.sdk.comm.auth.UserDeviceProviderInterface#getProviderData()
	 */
	@Override
    public Map<String, MetadataValue> getProviderData()
    {
    	Map<String, MetadataValue> metadata = new HashMap<String, MetadataValue>(1);
        
        // The caching manager is initialized with the application context before getInstance is
        // used, the same order the rest of the auth flow follows.
        AuthCachingManager.initialize(getCommContext().getApplicationContext());
    	String userDeviceId = AuthCachingManager.getInstance().getUserDeviceId();
    	if (StringUtility.isNullOrEmpty(userDeviceId))
    	{
    		metadata.put(UserDeviceProvider.UserDeviceIdKey, new MetadataValue(null, MetadataReliability.NOT_AVAILABLE));
    	}
    	else
    	{
    		metadata.put(UserDeviceProvider.UserDeviceIdKey, new MetadataValue(userDeviceId, MetadataReliability.AVAILABLE));
    	}
    	
        return metadata;
    }
    
	/*
	 * (non-Javadoc)
	 * @see com.beltetor.sdk.comm.auth.UserDeviceProviderInterface#getProviderFilter()
	 */
	@Override
    public String getProviderFilter()
    {
    	return null;
    }

	/*
	 * (non-Javadoc)
	 * @see com.beltetor.sdk.comm.auth.UserDeviceProviderInterface#ensureUserDevice()
	 */
	@SuppressWarnings("boxing")
	@Override
	public String ensureUserDevice()
	{
		String deviceId = null;
		
		try
		{
			// Resetting here stops a blacklist result from an earlier run from being reported for
			// this one.
			_isBlacklistedOrUnsupported = false;

			String authToken = null;
			String userAccessId = null;

			try
			{
				// The two waits run one after the other, so this step can block for up to 68
				// seconds; a TimeoutException is not caught below and ends in the outer catch,
				// returning null.
				authToken = this._appAuthFuture.get(34, TimeUnit.SECONDS);
				if (StringUtility.isNullOrEmpty(authToken))
				{
					Log.e(Constants.TAG, "AuthFlow: AuthorizeApplicationFuture failed");
					return null;
				}
				
				userAccessId = this._userAccessFuture.get(34, TimeUnit.SECONDS);
				if (StringUtility.isNullOrEmpty(userAccessId))
				{
					Log.e(Constants.TAG, "AuthFlow: UserAccessFuture failed");
					return null;
				}
			}
			catch (InterruptedException e1)
			{
				// Interruption or a failed future becomes a CommunicationException, which the
				// outer catch logs before returning null.
				throw new CommunicationException(e1);
			}
			catch (ExecutionException e2)
			{
				throw new CommunicationException(e2);
			}

			// Get the locally cached value
			MetadataValue deviceMetadataValue = getProviderData().get(UserDeviceProvider.UserDeviceIdKey);
			// The value object is never null because getProviderData always fills the key; only
			// the ID inside it can be null.
			String localUserDeviceId = deviceMetadataValue.getValue();

			if (StringUtility.isNullOrEmpty(localUserDeviceId))
			{
				// Call the server to create a new user device ID
				Operation ensureUserDeviceOperation = UserServiceProxy.getInstance().ensureUserDevice(getCommContext());

				Result result = null;
				try
				{
					// Blocks with no timeout until the service call completes.
					result = ensureUserDeviceOperation.get();
				}
				catch (InterruptedException e1)
				{
					throw new CommunicationException(e1);
				}
				catch (ExecutionException e1)
				{
					throw new CommunicationException(e1);
				}

				if (result != null)
				{
					if (result.isSuccessfulResponse())
					{
						try
						{
							// A missing, empty or literal "null" id comes back as null, so it is
							// rejected just below.
							deviceId = getIdObjectStringFromReturn(result, "id");
							if (StringUtility.isNullOrEmpty(deviceId))
							{
								// Thrown inside the try, so it is caught right away: recorded on
								// the context and logged, and the flow goes on with whatever
								// device ID the context already holds.
								throw new IllegalStateException("Call to 'user.users.devices.ensure' resulted in a null or empty user device ID");
							}
							else
							{
								getCommContext().setUserDeviceId(deviceId);
							}
						}
						catch (Exception e)
						{
							this.getCommContext().addException(e);
							Log.e(Constants.TAG, "User device work failed", e);
						}
					}
					else
					{
						try
						{
							ServiceException exception  = RequestUtilities.getServicesException(result);
							if (exception != null)
							{
								this.getCommContext().addException(exception);
							}
							
							// This is the only place the flag can become true.
							_isBlacklistedOrUnsupported = result.checkForBlacklistedOrUnsupported(getCommContext());
						}
						catch (Exception e)
						{
							this.getCommContext().addException(e);
							Log.e(Constants.TAG, "User device work failed", e);
						}
					}
				}
				else
				{
					throw new IllegalStateException("AuthFlow: ensureUserDevice() failed to get results");
				}
			}
			else
			{
				getCommContext().setUserDeviceId(localUserDeviceId);
			}
			
			// The flag is never null here because it was set to false at the start of this run.
			if (_isBlacklistedOrUnsupported)
			{
				return null;
			}
			else
			{
				// Caches the context's device ID, which is either the locally cached one or the
				// one the service just returned.
				AuthCachingManager.getInstance().setUserDeviceId(getCommContext().getUserDeviceId());
				
				if (this._appAuthFuture.getAppAuthorizer().authCallWasMade())
				{
					// A fresh authorization call was made, so cache its auth token
					AuthCachingManager.getInstance().setAuthToken(this.getCommContext().getAuthToken(), this._appAuthFuture.getAppAuthorizer().getTTL());
				}
				
				// The result is read back from the context rather than from deviceId, so both
				// branches above return the same way.
				return getCommContext().getUserDeviceId();
			}
		}
		catch (Exception e)
		{
			// Every failure path, timeouts and CommunicationException included, ends here and
			// yields null.
			Log.e(Constants.TAG, "AuthFlow: ensureUserDevice() failed", e);
		}
		
		return null;
	}
	
	/**
	 * Returns, if possible, the object-id from the "return" object of the result.
	 * 
	 * @param result - Result object to pull the data from
	 * @param id - The object value for which to pull the ID
	 * @return The non-null/non-empty object-id contained in the result, or NULL if the id doesn't exist,
	 * is empty, or if the result is null.
	 */
	private String getIdObjectStringFromReturn(Result result, String id)
	{
		String returnId = null;
		
		try
		{
			if (result != null)
			{
				// This is the overall return object
				if ((result.getResponseJson() != null) && !(result.getResponseJson().isNull("return")))
				{
					// Is this object not null, has a value, and it isn't "null"
					if (!(result.getResponseJson().getJSONObject("return").isNull(id)) &&
							!(StringUtility.isNullOrEmpty(result.getResponseJson().getJSONObject("return").getString(id))) && 
							!(result.getResponseJson().getJSONObject("return").getString(id).equals("null")))
					{
						// The value is only taken after all three checks pass, so returnId is
						// never empty or "null".
						returnId = result.getResponseJson().getJSONObject("return").getString(id);
					}
				}
			}
		}
		catch (JSONException e)
		{
		}
		
		// A JSONException, for example when "return" is not an object, is swallowed and null is
		// returned.
		return returnId;
	}
}
