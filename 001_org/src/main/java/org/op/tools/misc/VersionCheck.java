/*
 * Asks a URL for a version status and tells every registered observer the outcome.
 * beginCheckVersion registers a response callback on a new HttpRequestHelper, then starts the
 * request. The callback maps the trimmed reply body to one of the STATE constants and passes any
 * text after the keyword to stateCheckedObservers through notifyStateChecked. Observers must be
 * added before the reply arrives, or they miss it.
 */
package org.op.tools.misc;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.op.tools.observers.Delegs;
import org.op.tools.web.HttpRequestHelper;

public class VersionCheck {

	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_VALID = 1;
	public static final int STATE_DEPRECATED = 2;
	public static final int STATE_EXPIRED = 3;

	public interface VersionCheckedObserver {
		void invoke(String versionUrl, int state, String message);
	}

	public ArrayList<VersionCheckedObserver> stateCheckedObservers = new ArrayList<>();


	/**
	 * The callback is registered before beginExecuteRequest so that a reply cannot arrive with no
	 * handler attached.
	 */
	public void beginCheckVersion(String versionUrl, String encoding) {
		HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
		DefaultHttpClient httpClient = httpRequestHelper.getClient();
		HttpRequestBase httpRequestBase = httpRequestHelper.GetRequest(versionUrl, false);
		httpRequestHelper.responseReceivedObservers.add(new Delegs.HttpResponseReceivedObserver() {
			@Override
			public void invoke(DefaultHttpClient httpClient, HttpRequestBase httpRequestBase, String response) {
				if (response.trim().length() == 0) {
					notifyStateChecked(versionUrl, STATE_UNKNOWN, "");
				} else {
					String responseCleaned = response.trim();
					if (responseCleaned.startsWith("DEPRECATED")) {
						// 10 is the length of "DEPRECATED", so the message is the text after the
						// keyword. It is not trimmed, so a separator such as a space stays at its
						// start.
						notifyStateChecked(versionUrl, STATE_DEPRECATED, responseCleaned.substring(10));
					} else if (responseCleaned.startsWith("EXPIRED")) {
						// 7 is the length of "EXPIRED", and the remaining text becomes the
						// message.
						notifyStateChecked(versionUrl, STATE_EXPIRED, responseCleaned.substring(7));
					} else if (responseCleaned.startsWith("VALID")) {
						notifyStateChecked(versionUrl, STATE_VALID, "");
					} else {
						notifyStateChecked(versionUrl, STATE_UNKNOWN, "");
					}
				}
			}
		});
		httpRequestHelper.beginExecuteRequest(httpClient, httpRequestBase);
	}

	private void notifyStateChecked(String versionUrl, int state, String message) {
		for (VersionCheckedObserver listener : stateCheckedObservers)
			listener.invoke(versionUrl, state, message);
	}
}
