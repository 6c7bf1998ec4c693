package com.evsavio.android.net;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Replacement for the rewards SDK's URI helpers: query strings built from name=value pairs and
 * appended to a URI's own query.
 */
public class URIUtils {
	/**
	 * The pairs as name=value joined by '&', each part form-encoded when encode is set.
	 */
	public static String buildQuery(List<NameValuePair> params, boolean encode) {
		if (encode)
			return URLEncodedUtils.format(params, "UTF-8");
		StringBuilder query = new StringBuilder();
		for (NameValuePair pair : params) {
			if (query.length() > 0)
				query.append('&');
			query.append(pair.getName()).append('=').append(pair.getValue());
		}
		return query.toString();
	}

	/**
	 * The URI with the query added after its own, joined by '&'; the fragment stays last.
	 */
	public static URI appendQuery(URI uri, String query) {
		StringBuilder result = new StringBuilder(uri.getScheme()).append(':');
		if (uri.getRawAuthority() != null)
			result.append("//").append(uri.getRawAuthority());
		result.append(uri.getRawPath()).append('?');
		if (uri.getRawQuery() != null && !uri.getRawQuery().isEmpty())
			result.append(uri.getRawQuery()).append('&');
		result.append(query);
		if (uri.getRawFragment() != null)
			result.append('#').append(uri.getRawFragment());
		return URI.create(result.toString());
	}
}
