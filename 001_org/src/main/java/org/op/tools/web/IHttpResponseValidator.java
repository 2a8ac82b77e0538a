/*
 * Callback that checks a request, its response and the body text, and throws
 * HttpResponseValidateException to reject the response.
 */
package org.op.tools.web;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public interface IHttpResponseValidator {

	public void validate(HttpRequestBase request, HttpResponse response, String responseText) throws HttpResponseValidateException;
}
