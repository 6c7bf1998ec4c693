/*
 * Wraps one Apache HTTP GET so it can be configured, sent and read in steps. Headers are added
 * first, then execute opens a new Connection from the context and sends the request through that
 * connection's client. The response accessors read the result afterwards. A failure in either step
 * is printed and leaves response null, which getStatusCode reports as FAIL. The body is read once
 * and cached, and abort can cancel the request.
 */
package com.brirofen.android.com;

import android.content.Context;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class HttpGetRequest
{
	/**
	 * Zero is not an HTTP status, so it marks that no response arrived.
	 */
	protected static final int FAIL = 0;
	protected static final int OK = 200;
	protected static final int BADREQUEST = 400;
	/**
	 * PROTOCOL_EXCEPTION and IO_EXCEPTION are values meant for setExceptionType.
	 */
	protected static final int PROTOCOL_EXCEPTION = 1;
	protected static final int IO_EXCEPTION = 2;
	
	String stringResponse;
	HttpResponse response;
	Connection connection;
	ArrayList<NameValuePair> formEntries;
	private HttpGet get;
	private int exceptionType;

	public HttpGetRequest(String url)
	{
		formEntries = new ArrayList<NameValuePair>();
		// HttpGet rejects a URL with invalid URI syntax by throwing IllegalArgumentException from
		// this constructor.
		get = new HttpGet(url);
	}

	public void addHeader(String name, String value)
	{
		// Headers are appended, so adding the same name twice sends both; they must be added
		// before execute to be sent.
		get.addHeader(name, value);
	}

	protected HttpGet getGet()
	{
		return get;
	}

	/**
	 * If building the Connection or sending the request fails, the error is printed and response
	 * is null, not that of an earlier call, so getStatusCode returns FAIL.
	 */
	public void execute(Context context)
	{
		// Clearing both fields first stops results from an earlier call from surviving a failed
		// one.
		response = null;
		stringResponse = null;
		try {
			// Each call builds a new Connection, so no client is reused across executions.
			connection = new Connection(context);
		} catch (KeyManagementException e1) {
			e1.printStackTrace();
			return;
		} catch (UnrecoverableKeyException e1) {
			e1.printStackTrace();
			return;
		} catch (KeyStoreException e1) {
			e1.printStackTrace();
			return;
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			return;
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		try
		{
			// UnknownHostException and SocketException are IOExceptions, so they are caught by the
			// specific handlers before the general one.
			response = connection.getClient().execute(getGet());
		}
		catch (UnknownHostException ex)
		{
			ex.printStackTrace();
		}
		catch (SocketException ex)
		{
			ex.printStackTrace();
		}
		catch (ClientProtocolException ex)
		{
			ex.printStackTrace();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
	}

	public HttpResponse getResponse()
	{
		return response;
	}

	public String getStringResponse()
	{
		// Response is null before execute or after any failure.
		if (response == null)
			return null;
		
		HttpEntity resEntity = response.getEntity();
		// A streamed entity can be read only once, so a later call returns the text cached from
		// the first read.
		if (resEntity != null && stringResponse == null) {
			try
			{
				// EntityUtils takes the charset from the Content-Type header and falls back to
				// ISO-8859-1 when none is given.
				stringResponse = EntityUtils.toString(resEntity);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			} 
		}
		return stringResponse;
	}
	
	public int getStatusCode() {
		// Returning FAIL lets callers tell "no response" apart from every real status code.
		if (response == null)
			return FAIL;
		
		return response.getStatusLine().getStatusCode();
	}
	
	protected boolean isOk() {
		// Only exactly 200 counts as OK; for example 204 returns false.
		return getStatusCode() == OK;
	}
	
	protected int getExceptionType() {
		return exceptionType;
	}
	
	protected void setExceptionType(int exceptionType) {
		this.exceptionType = exceptionType;
	}
	
	public void abort() {
		// The constructor always sets get, so this check never skips the abort; an abort during
		// execute makes the client throw an IOException there, which is printed and leaves
		// response null.
		if(get != null) {
			get.abort();			
		}
	}
}
