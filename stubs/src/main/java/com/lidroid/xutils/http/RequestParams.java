/* Stand-in for xUtils' RequestParams (com.lidroid.xutils): query string and form body parameters. */
package com.lidroid.xutils.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {
	public final Map<String, String> query = new LinkedHashMap<String, String>();
	public final Map<String, String> body = new LinkedHashMap<String, String>();

	public void addQueryStringParameter(String name, String value) {
		query.put(name, value);
	}

	public void addBodyParameter(String name, String value) {
		body.put(name, value);
	}
}
