/*
 * Contract a license check implements: key test, activation count, key requirement.
 */
package org.op.tools.app.license2;

public interface ILicenseChecker {

	int getRemainingActivations();

	boolean hasLicense(String licenseKey);

	boolean needsLicenseKey();

}
