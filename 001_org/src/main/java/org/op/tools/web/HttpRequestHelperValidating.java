/*
 * HttpRequestHelper variant whose executeRequest reads the response body as a string and passes
 * request, response and body to an optional validator. On any exception it retries with a fresh
 * client that shares the old client's cookie store. It returns null once the retries are used up.
 */
package org.op.tools.web;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.op.tools.logging.Logger;
import org.op.tools.threading.ThreadTools;

public class HttpRequestHelperValidating extends HttpRequestHelper {

	/**
	 * Null turns validation off.
	 */
	private IHttpResponseValidator validator = null;

	public HttpRequestHelperValidating(IHttpResponseValidator validator) {
		this.validator = validator;
	}

	@Override
	protected String executeRequest(HttpClient httpClient, HttpRequestBase httpRequest, int retries) {
		HttpResponse response;
		String result = null;
		HttpEntity entity = null;

		if (httpRequest == null)
			return null;

		try {

			response = httpClient.execute(httpRequest);
			entity = response.getEntity();

			InputStream is = entity.getContent();
			result = inputStreamToString(is);

			if (validator != null) {
				validator.validate(httpRequest, response, result);
			}
		}
		catch (Exception ex) {
			String msg = ex.getMessage();

			// Waits 1000 ms before retrying after a validator rejection or a refused connection;
			// other errors retry at once.
			if (ex instanceof HttpResponseValidateException) {
				ThreadTools.sleep(1000);
			}
			else if (ex instanceof HttpHostConnectException) {
				ThreadTools.sleep(1000);
			}

			// retries counts total attempts: with 3, the third failure reaches 0 and returns null.
			if (--retries > 0) {
				Logger.getLogger().log("   executeRequest(): " + msg + " -> RETRY");
				DefaultHttpClient newClient = getClient();
				// The cast requires a DefaultHttpClient. Passing the cookie store on keeps the
				// session across the new client.
				newClient.setCookieStore(((DefaultHttpClient) httpClient).getCookieStore());
				return executeRequest(newClient, httpRequest, retries);
			}
			else {
				Logger.getLogger().log(ex);
				result = null;
			}
		}
		finally {
			// Runs in every frame, including after a nested retry has returned.
			if (httpRequest != null)
				httpRequest.releaseConnection();
			WebTools.consume(entity);
		}
		return result;
	}
}
