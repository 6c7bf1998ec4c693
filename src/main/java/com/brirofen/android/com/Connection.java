/*
 * Builds an Apache DefaultHttpClient whose scheme registry maps http to plain sockets on port 80
 * and https to the SSL socket factory from Constants on port 443. Key store and SSL setup failures
 * from that factory surface as the constructor's checked exceptions.
 */
package com.brirofen.android.com;

import android.content.Context;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

class Connection {
	private SocketFactory socketFactory = PlainSocketFactory.getSocketFactory();
	private Scheme httpsScheme;
	private Scheme httpScheme;
	/**
	 * Created in the constructor and returned as is by getClient, so all callers of one Connection
	 * share this client and its registered schemes.
	 */
	private DefaultHttpClient client;

	Connection(Context context) throws KeyManagementException, UnrecoverableKeyException, KeyStoreException,
			NoSuchAlgorithmException, IOException {
		HttpParams parameters = new BasicHttpParams();
		HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(parameters, HTTP.ISO_8859_1);
		HttpProtocolParams.setUseExpectContinue(parameters, true);
		// The client must exist before the schemes are registered, because registration goes
		// through getClient.
		client = new DefaultHttpClient();
		httpScheme = new Scheme("http", socketFactory, 80);
		getClient().getConnectionManager().getSchemeRegistry().register(httpScheme);
		// The port is the default used when a URL with this scheme names no port.
		httpsScheme = new Scheme("https", Constants.getSSLSocketFactory(context), 443);
		getClient().getConnectionManager().getSchemeRegistry().register(httpsScheme);
	}

	DefaultHttpClient getClient() {
		return client;
	}
}
