/*
 * Computes a trial end from a start date kept in the options store, saving the current time as the
 * start on first use.
 */
package org.op.tools.app.license2;

import java.util.Date;

import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.misc.DateTools;

public class TrialPeriodCheckerLocal {

	public Date getTrial() {
		return getTrial(48, 31);
	}

	public Date getTrial(int id, int days) {

		if (AppOptionsStore.getInstance().getOption(id) == null) {
			AppOptionsStore.getInstance().saveNowAsDefaultDateString(id);
		}

		Date start = AppOptionsStore.getInstance().getDateFromDateString(id, 0);
		// For a start on day D with 31 days, the result is the end of day D+31.
		Date end = DateTools.setToEndOfDay(DateTools.addDays(start, days));

		return end;
	}

}
