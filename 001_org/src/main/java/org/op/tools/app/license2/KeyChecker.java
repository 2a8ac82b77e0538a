/*
 * Checks license keys offline by comparing them with SHA-256 hashes of the app name plus a
 * counter. It also checks a promo key, which a web request must confirm.
 */
package org.op.tools.app.license2;

import org.apache.commons.codec.digest.DigestUtils;
import org.op.tools.app.JavaApplication;
import org.op.tools.web.HttpRequestHelper;

public class KeyChecker {

	// promo key, only for app ver 1.2.0
	// can be disabled through the web check
	public boolean isSpecialOrPromoLicense(String keyUname, String licenseKey) {
		try {

			if (keyUname.trim().equals("promouser") && licenseKey.trim().equalsIgnoreCase("PROMO_KEY_PLACEHOLDER")) {
				if (JavaApplication.getApp().getAppVersion().equals("1.2.0")) {
					HttpRequestHelper client = new HttpRequestHelper();
					String resp;
					// Returns true only when the server's trimmed reply equals "valid", ignoring
					// case. A network failure is caught below and gives false.
					return (resp = client.executeGetRequest("http://vendor.example/promo/check.txt").trim())
							.toLowerCase().equals("valid");
				}
			}

		} catch (Exception e) {
			JavaApplication.log(e);
		}
		return false;
	}

	public boolean isValidKey(String appName, String licenseKey) {
		boolean ret = false;

		licenseKey = licenseKey.toUpperCase();

		// Tries up to 100000 candidates. For app "X", counter 5 hashes "X_cnt_5". The match
		// ignores case because both sides are uppercased.
		for (int cnt = 0; cnt < 100000; cnt++) {
			String test = appName + "_cnt_" + cnt;
			String key = DigestUtils.sha256Hex(test);
			if (key.toUpperCase().equals(licenseKey)) {
				ret = true;
				break;
			}
		}

		return ret;
	}
}
