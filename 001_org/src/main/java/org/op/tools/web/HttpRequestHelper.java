/*
 * Builds Apache HttpClient GET and POST requests, runs them and returns the body as a string,
 * retrying when an exception is thrown. executeRequest is the core: synchronous callers get the
 * body or null. beginExecuteRequest runs the same call on a background thread and passes the
 * result to each registered observer. Each attempt releases its connection and consumes its entity
 * in finally. setPostParams and setTimeout prepare a request or client before it runs.
 */
package org.op.tools.web;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.op.tools.logging.Logger;
import org.op.tools.misc.ResourceLoader;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;

/** plain HTTP requests; a failed request answers null (an empty body to the async observers) */
@SuppressWarnings("deprecation")
public class HttpRequestHelper {
	/**
	 * Copy-on-write lets observers be added while a background request iterates over them.
	 */
	public final List<Delegs.HttpResponseReceivedObserver> responseReceivedObservers = new CopyOnWriteArrayList<>();

	public HttpRequestBase GetRequest(String url, boolean post) {
		return post ? new HttpPost(url) : new HttpGet(url);
	}

	public DefaultHttpClient getClient() {
		return new DefaultHttpClient();
	}

	public String executeRequest(HttpClient httpClient, HttpRequestBase httpRequest) {
		// Three attempts in all: the first call plus up to two retries.
		return executeRequest(httpClient, httpRequest, 3);
	}

	/** the response body, or null when the request failed or the server answered an error status */
	protected String executeRequest(HttpClient httpClient, HttpRequestBase httpRequest, int retries) {
		HttpEntity entity = null;
		try {
			HttpResponse response = httpClient.execute(httpRequest);
			entity = response.getEntity();
			// A status of 400 or above is logged and gives null without a retry, because only
			// exceptions are retried; finally still consumes the entity.
			if (response.getStatusLine().getStatusCode() >= 400) {
				Logger.getLogger().log("executeRequest(): " + httpRequest.getURI() + " -> " + response.getStatusLine());
				return null;
			}
			// A response without an entity gives an empty string rather than null, so null still
			// marks a failure.
			return entity == null ? "" : inputStreamToString(entity.getContent());
		} catch (Exception ex) {
			// The retry count goes down with each recursive call; at 1 the failure is logged once
			// and null is returned.
			if (retries > 1) {
				return executeRequest(httpClient, httpRequest, retries - 1);
			}
			Logger.getLogger().log("executeRequest(): " + httpRequest.getURI() + " -> " + ex);
			return null;
		} finally {
			// This runs in every call frame, so after retries each attempt releases the connection
			// and consumes its own entity.
			httpRequest.releaseConnection();
			WebTools.consume(entity);
		}
	}

	public String executeGetRequest(String url) {
		return executeRequest(getClient(), GetRequest(url, false));
	}

	/** calls each observer with the response body (empty on failure) in the background */
	public void beginExecuteRequest(DefaultHttpClient httpClient, HttpRequestBase httpRequest) {
		ThreadTools.runInThread(() -> {
			String body = executeRequest(httpClient, httpRequest);
			for (Delegs.HttpResponseReceivedObserver o : responseReceivedObservers) {
				// Null is turned into an empty string, so observers cannot tell a failure from an
				// empty body.
				o.invoke(httpClient, httpRequest, body == null ? "" : body);
			}
		});
	}

	public String inputStreamToString(InputStream is) {
		return ResourceLoader.getString(is);
	}

	public void setPostParams(HttpPost post, HashMap<String, String> params) {
		List<NameValuePair> pairs = new ArrayList<>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		try {
			// Form-url-encoded as UTF-8, a charset every Java runtime supports, so the catch only
			// logs.
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Logger.getLogger().log(e);
		}
	}

	/** connection and read timeout in milliseconds */
	public void setTimeout(DefaultHttpClient client, int timeout) {
		// The same value limits both the connect time and each wait for data; HttpClient treats 0
		// as no limit.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(client.getParams(), timeout);
	}
}
