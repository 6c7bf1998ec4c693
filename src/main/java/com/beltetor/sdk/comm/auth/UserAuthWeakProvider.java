package com.beltetor.sdk.comm.auth;

import android.util.Log;

import com.beltetor.sdk.comm.AuthorizationServiceProxy;
import com.beltetor.sdk.comm.CommContext;
import com.beltetor.sdk.comm.RequestUtilities;
import com.beltetor.sdk.comm.Result;
import com.beltetor.sdk.data.MetadataValue;
import com.beltetor.sdk.exceptions.CommunicationException;
import com.beltetor.sdk.exceptions.ServiceException;
import com.beltetor.sdk.utilities.Constants;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthWeakProvider implements UserAuthProviderInterface
{
	private Boolean _isBlacklistedOrUnsupported = null;
	
	private final AppAuthorizationFuture _appAuthFuture;
	
	protected UserAuthWeakProvider(AppAuthorizationFuture appAuthFuture)
	{
		if (appAuthFuture == null)
		{
			throw new IllegalArgumentException("'appAuthFuture' cannot be NULL");
		}
		
		_appAuthFuture = appAuthFuture;
	}
	
	@Override
    public boolean isProviderDataValid()
    {
		boolean retVal = false;
		
		// Valid needs non-empty provider metadata and a cached user access ID that is non-null. An
		// empty string still counts here.
		if(getProviderData() != null && getProviderData().size() > 0 )
		{
			AuthCachingManager.initialize(getCommContext().getApplicationContext());
			String storedUserId = AuthCachingManager.getInstance().getUserAccessId();
			
			if (storedUserId != null)
			{
				retVal = true;
			}
		}
    	
    	return retVal;
    }
    
	@Override
    public Map<String, MetadataValue> getProviderData()
    {
    	Map<String, MetadataValue> metadata = new HashMap<String, MetadataValue>();
    	
    	// The entries are put into a new map, so the SDK values added below go into this map only.
    	metadata.putAll(getCommContext().getDeviceMetadata().getMetadataWithReliability());
    	
    	// Add the SDK metadata values
    	AuthMetadataUtility.addSDKMetadataValues(metadata);
    	
        return metadata;
    }
    
	@Override
    public CommContext getCommContext()
    {
    	return _appAuthFuture.getAppAuthorizer().getCommContext();
    }
    
	@Override
    public String getProviderFilter()
    {
    	return "device_user";
    }
    
    /**
     * Determine if the provider needs to interact with the user to complete its work
     * @return true if the provider needs to interact with the user to complete its work, otherwise false
     */
	@Override
    public boolean isUINeeded()
    {
		return false;
    }
    
    /**
     * If the flow should be aborted because the app is blacklisted then this
     * method will return TRUE, otherwise FALSE; if the blacklist status has not yet been
     * determined then null will be returned.
     * 
     * @return TRUE if the flow should be aborted because the app is blacklisted, otherwise FALSE - if the status 
     * has not yet been determined then null will be returned
     */
	@Override
    public Boolean isBlacklistedOrUnsupported()
    {
    	return _isBlacklistedOrUnsupported;
    }
    
	/**
	 * Validate the cached user access ID if one exists. 
	 * Otherwise, find or create a new user access ID.
	 * 
	 * @param userAccessId		- Not used; the cached user access ID is validated
	 *
	 * @return TRUE once the validation or creation has been attempted
	 */
	@Override
	public boolean validateUserAccess(String userAccessId)
	{
		try
		{
			// Returns true whenever the attempt completes, even if no ID was obtained. The
			// userAccessId argument is ignored.
			validateOrEnsureInternal();
			
			return true;
		}
		catch (Exception e)
		{
			throw new CommunicationException(e);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.beltetor.sdk.comm.auth.UserAuthProviderInterface#validateUserAccessWithUI(java.lang.String)
	 */
	@Override
	public boolean validateUserAccessWithUI(String userAccessId)
	{		
		// This provider never needs UI, so the UI variant does the same work.
		return validateUserAccess(userAccessId);
	}
	
	/**
	 * Validate the cached user access ID, or find or create a new one.
	 * 
	 * @return the user access ID, or NULL on failure
	 */
	@Override
	public String ensureUserAccess()
	{
		try
		{
			// Null means the app is blacklisted or unsupported, or no ID could be obtained.
			return validateOrEnsureInternal();
		}
		catch (Exception e)
		{
			throw new CommunicationException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.beltetor.sdk.comm.auth.UserAuthProviderInterface#ensureUserAccessWithUI()
	 */
	@Override
	public String ensureUserAccessWithUI()
	{
		return ensureUserAccess();
	}
	
	/**
	 * First check with the service to validate that the currently stored UserAccess.id is still valid,
	 * then optionally call the service to create one.
	 * 
	 * @return If the call succeeds, the user access ID to return. Otherwise return NULL
	 */
	@SuppressWarnings("boxing")
	private String validateOrEnsureInternal()
	{
		boolean isValid = false;
		
		try
		{
			// Reset on every run so a true left from an earlier run cannot abort this one. After
			// the first run, isBlacklistedOrUnsupported never returns null.
			_isBlacklistedOrUnsupported = false;
			
			// Waits at most 34 seconds for app authorization. A timeout or failure throws, the
			// outer catch logs it, and the method returns null.
			String authToken = _appAuthFuture.get(34, TimeUnit.SECONDS);
			
			if (StringUtility.isNullOrEmpty(authToken))
			{
				throw new IllegalStateException("AuthFlow: AuthorizeApplicationFuture failed");
			}
			
			if (_appAuthFuture.getAppAuthorizer() == null)
			{
				throw new IllegalStateException("AuthFlow: AuthorizeApplicationFuture found with no AppAuthorizationProviderInterface");
			}
			
			// authCallWasMade is a Boolean that is unboxed in the branch below, so a null would
			// throw there. It is rejected here with a clearer message instead.
			if (_appAuthFuture.getAppAuthorizer().authCallWasMade() == null)
			{
				throw new IllegalStateException("AuthFlow: AuthorizeApplicationFuture failed to set authCallWasMade flag");
			}
			
			// Check if we have user access id cached
			String cachedUserAccessId = null;
			AuthCachingManager.initialize(getCommContext().getApplicationContext());
			cachedUserAccessId = AuthCachingManager.getInstance().getUserAccessId();
							
			// There are three paths. With no cached ID, find or create one. With a cached ID and a
			// fresh authorization call, validate it with the service. With a cached ID and no
			// fresh call, use it as is, without asking the server.
			if (StringUtility.isNullOrEmpty(cachedUserAccessId))
			{
				//	no previously cached value, so find or create user access
				findOrCreateUserAccess();
			}
			else if (_appAuthFuture.getAppAuthorizer().authCallWasMade())
			{
				// Previously cached value, but we have made the authorizeApplication call, 
				// so we should see if this ID passes muster
				Result validateResultRaw = AuthorizationServiceProxy.getInstance().userAccessValidate(getCommContext(), cachedUserAccessId, this).get();
									
				if (validateResultRaw != null)
				{
					boolean needToReAuth = false;
					if (validateResultRaw.isSuccessfulResponse())
					{
						isValid = true;
						// Store the claims registered by the server
						AuthCachingManager.initialize(getCommContext().getApplicationContext());
						AuthCachingManager.getInstance().setClaimsFromResult(validateResultRaw);
					}
					else
					{
						try
						{
							ServiceException exception  = RequestUtilities.getServicesException(validateResultRaw);
							if (exception != null)
							{
								getCommContext().addException(exception);
							}
							
							// Set only from a failed validate response. Reauthentication is
							// considered only when this is false.
							_isBlacklistedOrUnsupported = validateResultRaw.checkForBlacklistedOrUnsupported(getCommContext());
							if (!_isBlacklistedOrUnsupported)
							{
								needToReAuth = validateResultRaw.checkForUnauthorizedAndOKToReAuth(getCommContext());
							}
						}
						catch (Exception e)
						{
							// If this is reached before the flag is assigned, the flag stays false
							// and needToReAuth stays false, so the method returns null below.
							getCommContext().addException(e);
							Log.e(Constants.TAG, "AuthFlow: failed", e);
						}
					}

					if (_isBlacklistedOrUnsupported)
					{
						return null;
					}
					
					if (!isValid)
					{
						if (needToReAuth)
						{
							// Found user access ID invalid, clear out the cache
							AuthCachingManager.getInstance().clearCache();
							findOrCreateUserAccess();
						}
						else
						{
							return null;
						}
					}
					else
					{
						// The validated ID goes to both the context and the cache.
						getCommContext().setUserAccessId(cachedUserAccessId);
						AuthCachingManager.getInstance().setUserAccessId(cachedUserAccessId, validateResultRaw);
					}
				}
				else
				{
					throw new IllegalStateException("AuthFlow: userAccessValidate() failed to get results");
				}
			}
			else
			{
				getCommContext().setUserAccessId(cachedUserAccessId);
			}
			
			// findOrCreateUserAccess may have set the flag, so it is checked again after the cache
			// paths.
			if (_isBlacklistedOrUnsupported)
			{
				return null;
			}
			else
			{
				// This can still be null when find and create both failed without the app being
				// blacklisted.
				return getCommContext().getUserAccessId();
			}
		}
		catch (Exception e)
		{
			Log.e(Constants.TAG, "AuthFlow: validateOrEnsureInternal() failed", e);
		}
		
		return null;
	}
	
	/**
	 * First try to find a valid UserAccess id. If this fails, attempt to create a
	 * new UserAccess id. The resulting id is set on the CommContext and cached.
	 */
	private void findOrCreateUserAccess()
	{
		boolean foundIt = false;
		
		// Unlike the 34-second wait on app authorization, get() here is called with no timeout.
		Result findResultRaw = AuthorizationServiceProxy.getInstance().userAccessFind(getCommContext(), this).get();
				
		if (findResultRaw != null)
		{
			if (findResultRaw.isSuccessfulResponse())
			{
				try
				{
					String userAccessId = getIdFromReturn(findResultRaw);
					
					// An empty ID from a successful find leaves foundIt false, so the create call
					// still runs.
					if ( ! StringUtility.isNullOrEmpty(userAccessId))
					{
						foundIt = true;
						
						getCommContext().setUserAccessId(userAccessId);
						AuthCachingManager.getInstance().setUserAccessId(userAccessId, findResultRaw);
						
						AuthCachingManager.initialize(getCommContext().getApplicationContext());
						
						// Store the claims registered by the server
						AuthCachingManager.getInstance().setClaimsFromResult(findResultRaw);
					}
				}
				catch (Exception e)
				{
					getCommContext().addException(e);
					Log.e(Constants.TAG, "AuthFlow: findOrCreateUserAccess() failed", e);
				}
			}
			else
			{
				try
				{
					ServiceException exception  = RequestUtilities.getServicesException(findResultRaw);
					if (exception != null)
					{
						getCommContext().addException(exception);
					}
					
					// A blacklisted or unsupported result returns before trying to create. Any
					// other failure falls through to the create call.
					_isBlacklistedOrUnsupported = findResultRaw.checkForBlacklistedOrUnsupported(getCommContext());
					if (_isBlacklistedOrUnsupported)
					{
						return;
					}
				}
				catch (Exception e)
				{
					getCommContext().addException(e);
					Log.e(Constants.TAG, "AuthFlow: findOrCreateUserAccess() failed", e);
				}
			}
		}
		else
		{
			// Escapes to validateOrEnsureInternal, whose catch turns it into a null result.
			throw new IllegalStateException("AuthFlow: userAccessFind() failed to get results");
		}

		if ( ! foundIt)
		{
			Result createResultRaw = AuthorizationServiceProxy.getInstance().userAccessEnsure(getCommContext(), this).get();
			
			if (createResultRaw != null)
			{
				if (createResultRaw.isSuccessfulResponse())
				{
					try
					{
						String userAccessId = getIdFromReturn(createResultRaw);
						
						if (StringUtility.isNullOrEmpty(userAccessId))
						{
							// Caught just below and recorded on the CommContext. The context keeps
							// whatever user access ID it held before.
							throw new IllegalStateException("AuthFlow: Call to 'user_accesses.create' resulted in a null or empty user access ID");
						}
						
						getCommContext().setUserAccessId(userAccessId);
						AuthCachingManager.getInstance().setUserAccessId(userAccessId, createResultRaw);
						
						AuthCachingManager.initialize(getCommContext().getApplicationContext());
						
						// Store the claims registered by the server
						AuthCachingManager.getInstance().setClaimsFromResult(createResultRaw);
					}
					catch (Exception e)
					{
						getCommContext().addException(e);
						Log.e(Constants.TAG, "AuthFlow: findOrCreateUserAccess() failed", e);
					}
				}
				else
				{
					try
					{
						ServiceException exception  = RequestUtilities.getServicesException(createResultRaw);
						if (exception != null)
						{
							getCommContext().addException(exception);
						}
						
						_isBlacklistedOrUnsupported = createResultRaw.checkForBlacklistedOrUnsupported(getCommContext());
					}
					catch (Exception e)
					{
						getCommContext().addException(e);
						Log.e(Constants.TAG, "AuthFlow: findOrCreateUserAccess() failed", e);
					}
				}
			}
			else
			{
				throw new IllegalStateException("AuthFlow: userAccessCreate() failed to get results");
			}
		}
	}
	
	/**
	 * Returns, if possible, the UserAccessID from the "return" object of the result.
	 * 
	 * @param result - Result object to pull the ID from
	 * 
	 * @return The UserAccess id contained in the result, or NULL if the id doesn't exist
	 * or if the result is null
	 */
	private String getIdFromReturn(Result result)
	{
		String userAccessId = null;
		
		try
		{
			if (result != null)
			{
				// A missing or JSON-null "return" object gives null. JSON errors are swallowed and
				// also give null.
				if ((result.getResponseJson() != null) && !(result.getResponseJson().isNull("return")))
				{
					JSONObject appObject = result.getResponseJson().getJSONObject("return");
	
					if ((appObject != null) && (appObject.has("user_access_id")))
					{
						userAccessId = appObject.getString("user_access_id");
					}
				}
			}
		}
		catch (JSONException e)
		{
		}
		
		return userAccessId;
	}
}
