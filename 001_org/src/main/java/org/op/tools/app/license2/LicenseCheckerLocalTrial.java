/*
 * License checker for local trial mode: it never reports a license, returns -1 activations and
 * asks for no key.
 */
package org.op.tools.app.license2;

public class LicenseCheckerLocalTrial implements ILicenseChecker {
	@Override
	public boolean hasLicense(String licenseKey) {
		return false;
	}

	@Override
	public int getRemainingActivations() {
		return -1;
	}

	@Override
	public boolean needsLicenseKey() {
		return false;
	}
}
