/*
 * Checked exception that carries only a message; FileDownloader throws it with the download URL
 * when the file's MD5 does not match the expected value.
 */
package org.op.tools.web;

public class DownloadMd5MismatchException extends Exception {

	private static final long serialVersionUID = -3883507190852201026L;

	public DownloadMd5MismatchException(String message) {
		super(message);
	}
}
