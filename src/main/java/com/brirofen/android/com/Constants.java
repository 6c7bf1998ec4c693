/*
 * Holds the configuration strings for the analytics and ad services and builds an Apache
 * SSLSocketFactory whose trust store holds exactly one certificate embedded as PEM text.
 * getSSLSocketFactory delegates to loadProductionSSL, and loadDevelopmentSSL follows the same
 * steps with the other certificate. Each loader parses its PEM string as X.509, stores the result
 * under alias "ca" in a freshly initialised empty keystore of the platform default type, and wraps
 * that keystore in a new factory. The factory is stored in a shared static field and returned. Any
 * checked failure is printed and yields null, and the factory is rebuilt on every call.
 */
package com.brirofen.android.com;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * List of constants that is supposed to be static.
 */
class Constants {
	
	/**
	 * Key usable by Flurry Analytics
	 */
	static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY"; 
	
	/**
	 * The Adspace to be referred to for offer walls.
	 */
	static final String FLURRY_ADSPACE_OFFERWALL = "Social Token Offer"; 
	
	/**
	 * Set to true when testing offer walls in Flurry.
	 */
	static final boolean FLURRY_TESTADS = false; 

	/**
	 * The App ID of the app as registered in SuperRewards
	 */
	static final String SUPERREWARDS_APPID = "YOUR_SUPERREWARDS_APP_ID";
	
	/**
	 * The app-specific Supersonic ads key.
	 */
	static final String SUPERSONICADS_applicationKey = "YOUR_SUPERSONICADS_APP_KEY";
	
	/**
	 * Holds the factory built most recently by either loader, since each successful call
	 * overwrites it.
	 */
	private static SSLSocketFactory sslSocketFactory = null;
	
	/**
	 * Starts as the library's strict verifier, which accepts a connection only when the server's
	 * host name matches a name in its certificate.
	 */
	static HostnameVerifier hostnameVerifier = SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
	
	/**
	 * PEM text trusted by loadDevelopmentSSL; every line keeps its trailing "\n" so the parser
	 * sees normal PEM line structure.
	 */
	private static final String CERT_DEV = 
			"-----BEGIN CERTIFICATE-----\n" + 
					"MIIDtjCCAp4CCQCkabE/PlUN+zANBgkqhkiG9w0BAQUFADCBnDELMAkGA1UEBhMC\n" + 
					"SUQxEDAOBgNVBAgMB0pha2FydGExGDAWBgNVBAcMD0pha2FydGEgU2VsYXRhbjEQ\n" + 
					"MA4GA1UECgwHSHVlZGF3bjEPMA0GA1UECwwGTGFwdG9wMRYwFAYDVQQDDA0xOTIu\n" + 
					"MTY4LjAuMTAwMSYwJAYJKoZIhvcNAQkBFhdyb25hLmRpbmloYXJpQGdtYWlsLmNv\n" + 
					"bTAeFw0xMzEwMDYwNjU5MTJaFw0xNDEwMDYwNjU5MTJaMIGcMQswCQYDVQQGEwJJ\n" + 
					"RDEQMA4GA1UECAwHSmFrYXJ0YTEYMBYGA1UEBwwPSmFrYXJ0YSBTZWxhdGFuMRAw\n" + 
					"DgYDVQQKDAdIdWVkYXduMQ8wDQYDVQQLDAZMYXB0b3AxFjAUBgNVBAMMDTE5Mi4x\n" + 
					"NjguMC4xMDAxJjAkBgkqhkiG9w0BCQEWF3JvbmEuZGluaWhhcmlAZ21haWwuY29t\n" + 
					"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsMZGfWobdscz0m8vkz3u\n" + 
					"n19ETa6AdMJNWi1SkkSZfNUCZiwFgub+TP8Q1Vijp1AnXoQcYHoNZQvOjYbTMDoQ\n" + 
					"EAVvTBkhXu2T9KFXin1G+LBBIY4T7qvelpIEPUZUKSirTmL472GGftmDoX5QmY7U\n" + 
					"f8gsX/op30Hbvh/XPdMgYgAoxAvhA5wa3cnVYEo4BosLXqfF36Yxt3S0GD3yy/Ww\n" + 
					"MGQuoCn8MBiuH4B0Bh6oX9qhl79Fm4NVlvGnu1iE4usB9Chkq7ccgFQPOfhBJOft\n" + 
					"mtUMI/KK4O6ai9JXH8D58scQrIz9Mcjzn7d8yy8lIhKWwldVsGroe6s2XchgbxUr\n" + 
					"IQIDAQABMA0GCSqGSIb3DQEBBQUAA4IBAQADCcu1lgYT8xGPyhjra1iMc646Z3VY\n" + 
					"0KBKbdQSnTeV5M5nUFcrYL9TFw8PCs8Ehf2vJMuQoAVtsbvD+e6nPB/FUFBg3EUp\n" + 
					"pZGXVIo6dog7HpIuPWYrKqV2gYbqaQ7+Ykx+I4AHfr0jYBmSti1uBEsWfbPnCFgp\n" + 
					"FuW3qJ67vmnAwWW0b3/5Wk4u8e9eYyqRvl8k/Sl6DYj6CbVTDTHKKQ4lEfeE5QEj\n" + 
					"KnXOGUM9mUN1oaPUXEKuQcfANDfEply11ZSnaliA3XbYjvUlLHb90OXsSw2AbyCD\n" + 
					"SniATNMfddZIU7RrdzG0u8j6oQWDT3+HJfXtuK+FRPiN60IFf4cmAKI0\n" + 
					"-----END CERTIFICATE-----\n";
	
	/**
	 * PEM text trusted by loadProductionSSL, laid out the same way as CERT_DEV.
	 */
	private static final String CERT_PROD = 
			"-----BEGIN CERTIFICATE-----\n" + 
					"MIIFWDCCBECgAwIBAgIDByVwMA0GCSqGSIb3DQEBBQUAMGExCzAJBgNVBAYTAlVT\n" + 
					"MRYwFAYDVQQKEw1HZW9UcnVzdCBJbmMuMR0wGwYDVQQLExREb21haW4gVmFsaWRh\n" + 
					"dGVkIFNTTDEbMBkGA1UEAxMSR2VvVHJ1c3QgRFYgU1NMIENBMB4XDTEzMDcyMzE4\n" + 
					"MDAwM1oXDTE2MDcyNjA0MTc0NVowgcwxKTAnBgNVBAUTIHlpOTJqNFYyYlZFR2Jz\n" + 
					"UzNWUFRuNGV3cFpHOUJoSmNRMRMwEQYDVQQLEwpHVDUyMDIwMzg1MTEwLwYDVQQL\n" + 
					"EyhTZWUgd3d3Lmdlb3RydXN0LmNvbS9yZXNvdXJjZXMvY3BzIChjKTEzMTcwNQYD\n" + 
					"VQQLEy5Eb21haW4gQ29udHJvbCBWYWxpZGF0ZWQgLSBRdWlja1NTTChSKSBQcmVt\n" + 
					"aXVtMR4wHAYDVQQDExVzb2NpYWx0b2tlbm1vYmlsZS5jb20wggEiMA0GCSqGSIb3\n" + 
					"DQEBAQUAA4IBDwAwggEKAoIBAQCI5MXM9MUkAzYQJOXqBFLo4F4zHugrFZRR7tCh\n" + 
					"STCXsZCLNpDIgZMzUgHaCnBm7ovWOU9Oe7gMeSezw5bgsMLsRJSqnxMcPSlvliAt\n" + 
					"k4Czkstb4ChptPjRK3w7mNHlIr6jnkDyUJV6BYEry2bySQRCZ8T/Ngw4XFuif8XZ\n" + 
					"1qnPEiqELZbj+/86VhkDN9XBu0Ki8Kzickm7l6enbc7wQ+zUzyyDw8f5SPVFe0dS\n" + 
					"xftqeDBuSWSHjKI0TIosmC+DxcvCBtR8vmJea3PyR/EDBxqQWD/V+gUiD3yNovax\n" + 
					"ZYfb1S4DpXwcfiQxG1X8nK4gghzOSJwHbLAQSc/Xp4URCCA7AgMBAAGjggGrMIIB\n" + 
					"pzAfBgNVHSMEGDAWgBSM9NmTCke8AKBKzkt1bqC2sLJ+/DAOBgNVHQ8BAf8EBAMC\n" + 
					"BaAwHQYDVR0lBBYwFAYIKwYBBQUHAwEGCCsGAQUFBwMCMCAGA1UdEQQZMBeCFXNv\n" + 
					"Y2lhbHRva2VubW9iaWxlLmNvbTBBBgNVHR8EOjA4MDagNKAyhjBodHRwOi8vZ3Rz\n" + 
					"c2xkdi1jcmwuZ2VvdHJ1c3QuY29tL2NybHMvZ3Rzc2xkdi5jcmwwHQYDVR0OBBYE\n" + 
					"FCy8WvvrJ4WImJV4NrggqqblQUWVMAwGA1UdEwEB/wQCMAAwdQYIKwYBBQUHAQEE\n" + 
					"aTBnMCwGCCsGAQUFBzABhiBodHRwOi8vZ3Rzc2xkdi1vY3NwLmdlb3RydXN0LmNv\n" + 
					"bTA3BggrBgEFBQcwAoYraHR0cDovL2d0c3NsZHYtYWlhLmdlb3RydXN0LmNvbS9n\n" + 
					"dHNzbGR2LmNydDBMBgNVHSAERTBDMEEGCmCGSAGG+EUBBzYwMzAxBggrBgEFBQcC\n" + 
					"ARYlaHR0cDovL3d3dy5nZW90cnVzdC5jb20vcmVzb3VyY2VzL2NwczANBgkqhkiG\n" + 
					"9w0BAQUFAAOCAQEAjpmYuvlCJAEEiW/W0i9mmuyYG5xuXYIUm/t8tnoFMm5W8ltl\n" + 
					"y6xXNaWnvQAgRS6I4RlUmtv71ktei+fDI0b+bYVXIEJtr0S03q6EciElSe51bFb4\n" + 
					"SLjKaSC/2KNim2amWkwQo+G3d167MEf3h0KzscMLlSawX3MZwarNETphnEeJr5X9\n" + 
					"8nJIb/A5ilzzvd46vTIRYnqh7IghC6QXt0vd5lV8zg0drbF3H/MhFe9ehrT/982w\n" + 
					"6KYoL9/HLcYE54/JKDc7PpqFP9jDE3/KJnht35Pm1hyqf+BZotAwXfeO7JolC6Cq\n" + 
					"vdHDxuRNG7xZfv8WNLmnV1zPJS8Hup88CJpwww==\n" + 
					"-----END CERTIFICATE-----\n";
	
	/**
	 * Function to provide SSLSocketFactory that can be processed by DefaultHTTPClient.
	 * @return SSLSocketFactory to set to DefaultHTTPClient
	 * @param context 
	 */
	static SSLSocketFactory getSSLSocketFactory(Context context) {
		// Always takes the production certificate, so callers get either that factory or null when
		// building it failed.
		return loadProductionSSL(context);
	}
	
	/**
	 * Loads the development server certificate from {@link #CERT_DEV} into a
	 * trust store and builds an SSLSocketFactory from it.
	 * 
	 * @return the socket factory, or null if loading failed
	 */
	static SSLSocketFactory loadDevelopmentSSL(Context context) {
		// Load CAs from an InputStream
		CertificateFactory cf;
		// One try spans every step, so a failure at any step skips the rest and ends at the shared
		// null return.
		try {
			// The X.509 factory accepts PEM text between the BEGIN and END markers as well as raw
			// DER bytes.
			cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = null;
			Certificate ca;
			try {
				// getBytes uses the platform default charset; the PEM text is plain ASCII, so any
				// ASCII-compatible default yields the same bytes.
				caInput = new ByteArrayInputStream(Constants.CERT_DEV.getBytes()); 
				ca = cf.generateCertificate(caInput);
			} finally {
				// Closing in finally releases the stream even when parsing throws.
				caInput.close();
			}
			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with a null stream initialises an empty store; without this step
			// setCertificateEntry throws KeyStoreException.
			keyStore.load(null, null);
			// This single entry is the whole trust store, so only server chains that validate
			// against this one certificate are accepted.
			keyStore.setCertificateEntry("ca", ca);

			// This constructor uses the keystore as the trust store and sets no client key, and
			// its signature is what brings in the key-management and unrecoverable-key exceptions.
			sslSocketFactory = new SSLSocketFactory(keyStore);
			return sslSocketFactory;
		} catch (CertificateException e) {
			// Every handler only prints the trace and falls through, so callers see null instead
			// of an exception.
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			// Covers a failed close and a failed keystore load.
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}
		// Reached only after a caught failure.
		return null;
	}
	
	/**
	 * Same as {@link #loadDevelopmentSSL(Context)}, but with the production
	 * certificate from {@link #CERT_PROD}.
	 */
	static SSLSocketFactory loadProductionSSL(Context context) {
		// Load CAs from an InputStream
		CertificateFactory cf;
		try {
			cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = null;
			Certificate ca;
			try {
				// The only difference from loadDevelopmentSSL is that this reads CERT_PROD.
				caInput = new ByteArrayInputStream(Constants.CERT_PROD.getBytes()); 
				ca = cf.generateCertificate(caInput);
			} finally {
				caInput.close();
			}
			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			// Shares the cached field with the development loader, so the field holds whichever
			// loader succeeded last.
			sslSocketFactory = new SSLSocketFactory(keyStore);
			return sslSocketFactory;
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
		}
		// Null here means no factory was built and the certificate was not trusted.
		return null;
	}
}
