/*
 * Activates a license key online, trying each machine ID in turn. A key must first pass the
 * offline KeyChecker test; the server then returns the number of remaining activations. A success
 * is saved in the options store. If a later connection fails, the stored flag decides the result
 * instead.
 */
package org.op.tools.app.license2;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.methods.HttpGet;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.macid.MacId;
import org.op.tools.web.HttpRequestHelper;

public class LicenseCheckerWebActivation implements ILicenseChecker {
	/**
	 * Holds -1 until a server reply is parsed; afterwards it holds the last parsed count, which
	 * may be negative.
	 */
	private int remainingActivations = -1;

	@Override
	public int getRemainingActivations() {
		return remainingActivations;
	}

	@Override
	public boolean hasLicense(String licenseKey) {
		// Returns on the first ID the server accepts; an empty ID list gives false.
		for (String macId : new MacId().getMacIds()) {
			if (activateLicense(licenseKey, macId)) {
				return true;
			}
		}
		return false;
	}

	private boolean activateLicense(String licenseKey, String macId) {

		if (licenseKey == null || licenseKey.trim().length() == 0) {
			return false;
		}

		if (macId == null || macId.trim().length() == 0) {
			return false;
		}

		if (!(new KeyChecker().isValidKey(JavaApplication.getApp().getAppName(), licenseKey))) {
			return false;
		}

		try {
			// The raw machine ID is not sent; the server sees its uppercase SHA-256 hex.
			String userId = DigestUtils.sha256Hex(macId).trim().toUpperCase();
			String licChk = JavaApplication.getApp().getString("urllicensecheck");
			String call = licChk + "?k=" + licenseKey + "&uid=" + userId + "&pwd=SERVICE_PASSWORD_PLACEHOLDER";
			HttpRequestHelper client = new HttpRequestHelper();
			HttpGet get = (HttpGet) client.GetRequest(call, false);
			// Any exception from here on, including a non-numeric reply, falls back to the stored
			// flag from an earlier success.
			String result = client.executeRequest(client.getClient(), get);

			// result is number of remaining installations for registered keys
			// and <0 for invalid keys/not registered keys
			remainingActivations = Integer.parseInt(result.trim());

			// A count of zero still counts as licensed; only negative values reject.
			if (remainingActivations >= 0) {
				// if connection works, save in database
				AppOptionsStore.getInstance().setOption(47, true);
				return true;
			}
			return false;
		} catch (Exception e) {
			// if connection does not work, read local database
			return AppOptionsStore.getInstance().getOptionBool(47);
		}
	}

	@Override
	public boolean needsLicenseKey() {
		return true;
	}
}
