/*
 * Checked exception a validator throws to reject a response; HttpRequestHelperValidating waits a
 * second on it and then retries. getMessage returns the stored message.
 */
package org.op.tools.web;

public class HttpResponseValidateException extends Exception {

	String message = "";

	private static final long serialVersionUID = -4627626186681884847L;

	public HttpResponseValidateException(String message) {
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
