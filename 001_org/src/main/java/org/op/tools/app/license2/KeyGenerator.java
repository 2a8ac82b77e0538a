/*
 * genKeys takes an application name and does no work.
 */
package org.op.tools.app.license2;

public class KeyGenerator {

	public void genKeys(String appName) {
	}
}
