/*
 * Works out when the trial period ends by asking a trial server keyed by hashed machine IDs, with
 * a locally stored start date as fallback. The server replies "seconds;flag". TrialStatus turns
 * this into an expiry 31 days after that time, plus an extendable flag. getTrialWeb looks up each
 * ID; if none has a usable status, it starts a trial for the first ID, then falls back to the
 * local date. extendTrial sends an extend request only for an ID whose status allows it.
 */
package org.op.tools.app.license2;

import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.methods.HttpGet;
import org.op.tools.app.JavaApplication;
import org.op.tools.macid.MacId;
import org.op.tools.misc.DateTools;
import org.op.tools.web.HttpRequestHelper;

public class TrialPeriodChecker {

	/**
	 * Holds an expiry date and an extendable flag; expire is null when a server reply could not be
	 * parsed.
	 */
	public class TrialStatus {
		public final Date expire;

		public final boolean extendable;

		public TrialStatus(Date expire, boolean extendable) {
			this.expire = expire;
			this.extendable = extendable;
		}

		/**
		 * Parses "seconds;flag". For "1000;1", the expiry is the end of the day 31 days after
		 * epoch second 1000, and the status is extendable. Any parse error gives a null expiry
		 * that is not extendable.
		 */
		public TrialStatus(String result) {
			Date date = null;
			int extendable = 0;

			try {
				String[] resSplit = result.trim().split(";");
				long timemillis = Long.parseLong(resSplit[0].trim());
				date = DateTools.setToEndOfDay(DateTools.addDays(new Date(timemillis * 1000L), 31));
				// A missing second field throws here and resets both values, even when the date
				// parsed.
				extendable = Integer.parseInt(resSplit[1].trim());
			} catch (Exception e) {
				JavaApplication.log("TrialStatus parse:" + e.getMessage());
				date = null;
				extendable = 0;
			}
			this.expire = date;
			this.extendable = extendable > 0;
		}
	}

	/**
	 * The first ID with an extendable status is extended, and later IDs are never tried. Returns
	 * null when no ID can be extended or the extend call fails.
	 */
	public TrialStatus extendTrial() {
		for (String userId : (new MacId()).getMacIds()) {
			TrialStatus trialStatus = retrieveTrialStatus(userId);
			if (trialStatus != null && trialStatus.extendable) {
				try {
					String trialchk = JavaApplication.getApp().getString("urltrialcheck");
					// Hashing is needed here because retrieveTrialStatus hashed only its own copy
					// of the raw ID.
					userId = DigestUtils.sha256Hex(userId).trim().toUpperCase();
					JavaApplication.log("Trial: extend for: " + userId);

					String call = trialchk + "?uid=" + userId + "&start=extend&pwd=SERVICE_PASSWORD_PLACEHOLDER";
					HttpRequestHelper client = new HttpRequestHelper();
					HttpGet get = (HttpGet) client.GetRequest(call, false);
					String result = client.executeRequest(client.getClient(), get).trim();
					TrialStatus r = new TrialStatus(result);
					JavaApplication.log("Trial: EXTENDED = " + r.expire);
					return r;
				} catch (Exception e) {
					JavaApplication.log("Trial: could not extend trial.");
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null only when the lookup throws; an unparseable reply still gives a status with a
	 * null expiry.
	 */
	private TrialStatus retrieveTrialStatus(String userId) {
		try {
			String trialchk = JavaApplication.getApp().getString("urltrialcheck");
			userId = DigestUtils.sha256Hex(userId).trim().toUpperCase();
			String url = trialchk + "?uid=" + userId + "&pwd=SERVICE_PASSWORD_PLACEHOLDER";

			JavaApplication.log("Trial: retrieve for: " + userId);

			HttpRequestHelper client = new HttpRequestHelper();
			HttpGet get = (HttpGet) client.GetRequest(url, false);
			String result = client.executeRequest(client.getClient(), get);
			TrialStatus r = new TrialStatus(result);
			JavaApplication.log("Trial: expiry = " + r.expire);
			return r;
		} catch (Exception e) {
			JavaApplication.log("Trial: could not retrieve.");
		}
		return null;
	}

	/**
	 * Uses option 49 as the start, the same one getTrialWeb falls back to, not option 48 used by
	 * TrialPeriodCheckerLocal.getTrial().
	 */
	public TrialStatus getTrialLocal() {
		Date start = new TrialPeriodCheckerLocal().getTrial(49, 31);
		return new TrialStatus(start, false);
	}

	public TrialStatus getTrialWeb() {
		for (String userId : (new MacId()).getMacIds()) {
			TrialStatus r = retrieveTrialStatus(userId);
			// A null expiry means this ID has no usable trial, so the loop moves on.
			if (r != null && r.expire != null) {
				return r;
			}
		}
		// A non-null result is returned even when its expiry is null.
		TrialStatus r = startTrial();
		if (r != null) {
			return r;
		}
		// Last resort: the offline start date stored under option 49.
		Date start = new TrialPeriodCheckerLocal().getTrial(49, 31);
		return new TrialStatus(start, false);
	}

	/**
	 * Always false, whatever the server status.
	 */
	public boolean isExtendable() {
		return false;
	}

	private TrialStatus startTrial() {
		List<String> userIds = (new MacId()).getMacIds();

		// With no machine IDs, no request is made and the trial ends at the end of the current
		// month.
		if (userIds.size() == 0) {
			return new TrialStatus(DateTools.setToEndOfMonth(new Date()), false);
		}

		try {
			String licChk = JavaApplication.getApp().getString("urltrialcheck");
			// Only the first ID is registered with the server.
			String userId = userIds.get(0);
			userId = DigestUtils.sha256Hex(userId).trim().toUpperCase();

			JavaApplication.log("Trial: start for: " + userId);

			String call = licChk + "?uid=" + userId + "&start=trial&pwd=SERVICE_PASSWORD_PLACEHOLDER";
			HttpRequestHelper client = new HttpRequestHelper();
			HttpGet get = (HttpGet) client.GetRequest(call, false);
			String result = client.executeRequest(client.getClient(), get).trim();

			TrialStatus r = new TrialStatus(result);
			JavaApplication.log("Trial: STARTED = " + r.expire);
			return r;
		} catch (Exception e) {
			JavaApplication.log("Trial: could not start trial.");
		}
		return null;
	}

}
