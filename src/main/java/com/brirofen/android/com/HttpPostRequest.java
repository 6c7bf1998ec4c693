/*
 * Sends a URL-encoded form POST through the client that a Connection built from an Android Context
 * provides, and keeps the status and body for later queries. Callers add pairs with addFormEntity,
 * call execute, then read isOk or getStringResponse. Exceptions in execute are printed and
 * swallowed, so a failed call shows only as a null response, which reads as status FAIL (0).
 */
package com.brirofen.android.com;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpPostRequest {
	protected static final int BADREQUEST = 400;
	protected static final int FAIL = 0;
	protected static final int OK = 200;
	protected static final int PROTOCOL_EXCEPTION = 1;
	protected static final int IO_EXCEPTION = 2;
	private ArrayList<NameValuePair> formEntries = new ArrayList<NameValuePair>();
	private HttpPost post;
	private HttpResponse response;
	private Connection connection;
	private String stringResponse;
	private int exceptionType;

	/**
	 * The url goes straight into one HttpPost that every later execute and abort reuses.
	 */
	public HttpPostRequest(String url){
		post = new HttpPost(url);
		BasicHttpParams params = new BasicHttpParams();
		//set timeouts of 10 seconds
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 10000);
		post.setParams(params);
	}
	
	/**
	 * Pairs keep insertion order and duplicates are kept, so adding the same key twice sends it
	 * twice in the body.
	 */
	public void addFormEntity(String key, String value){
		formEntries.add(new BasicNameValuePair(key, value));
	}
	
	/**
	 * The entity is rebuilt from the whole list on each call, so pairs added between two executes
	 * go out with the second one.
	 */
	protected HttpPost getPost() throws UnsupportedEncodingException {
		post.setEntity(new UrlEncodedFormEntity(formEntries));
		return post;
	}
	
	public void execute(Context context) {
		// A failed execute leaves response and stringResponse null, not those of an earlier call.
		response = null;
		stringResponse = null;
		try {
			// If connection setup throws, execute returns early.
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
		
		//executing the post
		try {	
			response = connection.getClient().execute(getPost());
			// The body is kept in stringResponse because the consumed entity cannot be read again. A
			// response without a body, such as 204, leaves it null.
			if (response.getEntity() != null)
				stringResponse = EntityUtils.toString(response.getEntity()); //this will consume the http entity
		} catch (SocketException e) {	
			e.printStackTrace();
		} catch (ClientProtocolException e) {	
			e.printStackTrace();
		} catch (IOException e) {	
			e.printStackTrace();
		} 
	}

	public String getStringResponse() {
		return stringResponse;
	}
	
	protected int getResponseStatus() {
		// With no response this yields FAIL (0), which no HTTP status uses. For example, a timeout
		// leaves response null, so this gives 0 and isOk is false.
		return response == null?FAIL:response.getStatusLine().getStatusCode();
	}
	
	public boolean isOk(){
		// Only an exact 200 counts, so a 201 or 204 gives false.
		return (getResponseStatus() == OK);
	}
	
	protected int getExceptionType() {
		return exceptionType;
	}

	protected void setExceptionType(int exceptionCode) {
		this.exceptionType = exceptionCode;
	}
	
	/**
	 * Stops the shared post object that execute sends.
	 */
	protected void abort() {
		if(post != null)
			post.abort();
	}
}
