package org.op.tools.misc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class DateTools {

	public static final int DETAIL_DAILY = 1;
	public static final int DETAIL_MONTHLY = 2;
	public static final int DETAIL_YEARLY = 3;
	public static final int DETAIL_QUARTERLY = 4;
	
	/**
	 * A fixed 86,400,000 ms day. Days with a daylight-saving shift are longer or shorter, so these
	 * constants are approximations.
	 */
	public static final long MILLISEC_IN_DAY = 24 * 3600 * 1000;
	/**
	 * The longest month, 31 days, is 2,678,400,000 ms. Because of this, a 30-day gap counts as
	 * less than a month.
	 */
	public static final long MILLISEC_IN_MONTH = 31 * MILLISEC_IN_DAY;
	/**
	 * A leap-length year: 366 days, or 31,622,400,000 ms.
	 */
	public static final long MILLISEC_IN_YEAR = 366 * MILLISEC_IN_DAY; 

	public static final String DEFAULT_DATE_FORMAT = "dd.MM.yyyy";
	public static final String DEFAULT_DATE_TIME_FORMAT = "dd.MM.yyyy, HH:mm z";
	
	/**
	 * Shifts a date by a number of months (years for DETAIL_YEARLY) and rolls it to the beginning
	 * of the month, quarter or year. Other detail factors return the date unchanged.
	 * 
	 * @param date
	 *            The date to start from
	 * @param shiftInInits
	 *            The number of months or years to shift by
	 * @param detailMultiplier
	 *            One of DETAIL_MONTHLY, DETAIL_QUARTERLY, DETAIL_YEARLY
	 * @return The beginning of the resulting interval
	 * 
	 */
	public static Date goToBeginningOfInterval(Date date, int shiftInInits, int detailMultiplier) {
		// Quarters are shifted in months, so moving back one quarter needs shiftInInits = -3. For
		// example, the 15th of May shifted by -1 gives the 15th of April, which rolls to the 1st
		// of April at 00:00. DETAIL_DAILY and unknown factors return the same instant.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		
		switch (detailMultiplier ) {
		case DETAIL_MONTHLY:
			gc.add(GregorianCalendar.MONTH, shiftInInits);
			setToBeginningOfMonth(gc);
			break;
		case DETAIL_QUARTERLY: 
			gc.add(GregorianCalendar.MONTH, shiftInInits);
			setToBeginningOfQuarter(gc);
			break;
		case DETAIL_YEARLY:
			gc.add(GregorianCalendar.YEAR, shiftInInits);
			setToBeginningOfYear(gc);
			break;
		}
		
		return gc.getTime();
	}
	
	/**
	 * initType is a Calendar field such as MONTH or YEAR, not a DETAIL_ constant. Any other field
	 * is only shifted and is not rounded.
	 */
	public static Date goToEndOfInterval(Date date, int shiftInInits, int initType) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		gc.add(initType, shiftInInits);
		
		switch (initType) {
		case GregorianCalendar.MONTH:
			setToEndOfMonth(gc);
			break;
		case GregorianCalendar.YEAR:
			setToEndOfYear(gc);
			break;
		}
		
		return gc.getTime();
	}
	
	  /**
	   * Adds days to date
	   * @param date
	   * @param days
	   * @return
	   */
	  public static Date addDays(Date date, int days)  
	  {  
	    GregorianCalendar cal = new GregorianCalendar();  
	    cal.setTime(date);  
	    // Adding to DAY_OF_YEAR carries across year boundaries. Negative days move backwards.
	    cal.add(Calendar.DAY_OF_YEAR, days);  
	            
	    return cal.getTime();  
	  }	
	
	/**
	 * Moves the calendar to the beginning of the next interval. Detail factor should be one of DETAIL_YEARLY,
	 * DETAIL_QUARTERLY, DETAIL_MONTHLY, DETAIL_DAILY; any other value steps one month forward.
	 * 
	 * @param gc
	 */
	private static void stepInterval(GregorianCalendar gc, int detailFactor) {
		// The calendar is rounded down before the unit is added, so the result is always later
		// than the input. getIntervalBounds relies on this to make progress.
		switch (detailFactor) { 
		case DETAIL_DAILY:
			setToBeginningOfDay(gc);
			gc.add(GregorianCalendar.DAY_OF_YEAR, 1);
			break;
		case DETAIL_QUARTERLY:    
			setToBeginningOfQuarter(gc);
			gc.add(GregorianCalendar.MONTH, 3);
			break;
		case DETAIL_YEARLY:
			setToBeginningOfYear(gc);
			gc.add(GregorianCalendar.YEAR, 1);
			break;
		default:
			setToBeginningOfMonth(gc);
			gc.add(GregorianCalendar.MONTH, 1);
			break;
		}		
	}	
	
	
	/**
	 * Returns the earlier of two dates, ignoring a null one.
	 * 
	 * @param earliest
	 * @param date
	 * @return
	 */
	public static Date earliest(Date earliest, Date date) {
		// When both dates are equal, the first argument is returned.
		if (earliest == null && date == null) return null;
		else if (earliest == null && date != null) return date;
		else if (earliest != null && date == null) return earliest;
		else if (isD2BeforeD1(earliest, date, true)) return date;
		else return earliest;
	}
		
	public static Number getCurrentYear() {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(new Date());
        // The int year is autoboxed to an Integer.
        return gc.get(Calendar.YEAR); 
	}
	
	/**
	 * Returns the default SimpleDateFormat
	 * 
	 * @return
	 */
	public static SimpleDateFormat getDefaultSdf() {
		return new SimpleDateFormat(DEFAULT_DATE_FORMAT);
	}
	
	  /**
	   * Returns a new GregorianCalendar in the default timezone.
	   * @return
	   */
	  public static GregorianCalendar getGcWithIsTimezone()
	  {
		    // Uses the default timezone and locale.
		    return new GregorianCalendar();
	  }	
	  
	/**
	 * Splits the interval between the two bounds into steps of the given detail.
	 * 
	 * @param initLowerBound Initial lower date bound for interval std dt. 
	 * @param initUpperBound Initial upper date bound for interval std dt. 
	 * @param detailMultiplier
	 *            One of class DETAIL_... factors. Used to determine time step span for which analysis will be done. .
	 * @return An array of dates array that can be used for intervals analysis. First and last dates in array are
	 *         the lower and upper bounds
	 * 
	 */
	public static Date[] getIntervalBounds(int detailMultiplier, Date initLowerBound, Date initUpperBound) {
		// Example with DETAIL_MONTHLY: a lower bound on day 10 and an upper bound on day 20 two
		// months later give [lower, 1st of the next month, 1st of the month after, upper]. A step
		// that reaches or passes the upper bound is replaced by the upper bound, and the loop then
		// ends, so the upper bound appears exactly once.
		List<Date> dates = new ArrayList<Date>();
		dates.add(initLowerBound);
		
		GregorianCalendar gc = getGcWithIsTimezone();
		gc.setTime(initUpperBound);
		
		GregorianCalendar gc1 = getGcWithIsTimezone();
		gc1.setTime(initLowerBound);
		
		while (gc1.before(gc)) {
			stepInterval(gc1, detailMultiplier);
			Date date = gc1.getTime();
			if (date.before(initUpperBound)) {
				dates.add(date);
			} else {
				dates.add(initUpperBound);
			}
		}
		
		// When lower is not before upper the loop never runs, and the result is [lower, upper].
		if (dates.size() == 1) {
			dates.add(initUpperBound);
		}
		return dates.toArray(new Date[dates.size()]);
	}
	
	public static String getIntervalString(Date dateFrom, Date dateTo) {
		SimpleDateFormat sdf = getDefaultSdf(); 
		return sdf.format(dateFrom) + "-" + sdf.format(dateTo);
	}

	/**
	 * The day is clamped to the length of the target month, so the 31st becomes that month's last
	 * day.
	 */
	public static Date getOneMonthAgo(Date date) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		gc.add(GregorianCalendar.MONTH, -1);
		return gc.getTime();
	}
	
	public static Date getOneYearAgo(Date date) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		gc.add(GregorianCalendar.YEAR, -1);
		return gc.getTime();
	}
	
	public static long getTime(Date date) {
		// -1 is also the real time one millisecond before the epoch, so the two cannot be told
		// apart.
		if (date == null) return -1;
		return date.getTime();
	}
	
	/**
	 * Returns true if the dates are less than 31 days apart.
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean intervalIsLessThanAMonth(Date date1, Date date2) {
		// The comparison is against the fixed 31-day constant, not against calendar months.
		long millisec = Math.abs(date2.getTime() - date1.getTime());
		if (millisec < MILLISEC_IN_MONTH) return true;
		return false;
	}
	
	/**
	 * Returns true if date2 is after date1, false otherwise. Returns false if any date is null.
	 * 
	 * @param date1
	 * @param date2
	 * @param disallowSameDate
	 * @return
	 */
	public static boolean isD2AfterD1(Date date1,Date date2, boolean disallowSameDate) {
		// Null checks come first, so a null date never throws.
		if (date1 == null || date2 == null) return false;
		int val = date2.compareTo(date1);
		if (disallowSameDate) {
			return val > 0;
		} else {
			return val >= 0;
		}
	}
	
	/**
	 * Returns true if date2 is before date1, false otherwise. Returns false if any date is null.
	 * 
	 * @param date1
	 * @param date2
	 * @param disallowSameDate
	 * @return
	 */
	public static boolean isD2BeforeD1(Date date1,Date date2, boolean disallowSameDate) {
		return isD2AfterD1(date2,date1,disallowSameDate);
	}
	
	/**
	 * Returns later date between compared ones.
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static Date max(Date date1,Date date2) {
		// If the dates are equal or either one is null, date2 is returned, and date2 may be null.
		if (isD2BeforeD1(date1, date2, true)) {
			return date1;
		} else {
			return date2;
		}
	}
	
	/**
	 * Returns earlier date between compared ones.
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static Date min(Date date1,Date date2) {
		// If the dates are equal or either one is null, date2 is returned, and date2 may be null.
		if (isD2AfterD1(date1, date2, true)) {
			return date1;
		} else {
			return date2;
		}
	}
	
	  /**
	   * Rolls date to the first millisecond of day and returns resulting Date.
	   * @return
	   */
	  public static Date setToBeginningOfDay(Date date)
	  {
		    GregorianCalendar gc = new GregorianCalendar();
		    gc.setTime(date);
		    setToBeginningOfDay(gc);
		    return gc.getTime();
	  }	  
	  
	/**
	 * Rolls gregorian calendar to the first millisecond of day .
	 * 
	 * @param gc
	 */
	public static void setToBeginningOfDay(GregorianCalendar gc) {
		// These minimums are all 0, so the result is 00:00:00.000.
		gc.set(GregorianCalendar.HOUR_OF_DAY, gc.getMinimum(GregorianCalendar.HOUR_OF_DAY));
		gc.set(GregorianCalendar.MINUTE, gc.getMinimum(GregorianCalendar.MINUTE));
		gc.set(GregorianCalendar.SECOND, gc.getMinimum(GregorianCalendar.SECOND));
		gc.set(GregorianCalendar.MILLISECOND, gc.getMinimum(GregorianCalendar.MILLISECOND));
	}	  
	
	  /**
	   * Rolls date to the first day of month and returns resulting Date.
	   * @return
	   */
	  public static Date setToBeginningOfMonth(Date date)
	  {
		    GregorianCalendar gc = new GregorianCalendar();
		    gc.setTime(date);
		    setToBeginningOfMonth(gc);
		    return gc.getTime();
	  }		
	  
	/**
	 * Rolls gregorian calendar to the first day of month and ensures that time is 
	 * equals to the first millisecond in a day.
	 * 
	 * @param gc
	 */
	public static void setToBeginningOfMonth(GregorianCalendar gc) {
		// The minimum of DATE is 1.
		gc.set(GregorianCalendar.DATE, gc.getMinimum(GregorianCalendar.DATE));
		setToBeginningOfDay(gc);
	}
	
	private static void setToBeginningOfQuarter(GregorianCalendar gc) {
		// MONTH is zero-based, so quarters start at months 0, 3, 6 and 9. The loop steps back at
		// most two months.
		while (gc.get(Calendar.MONTH) % 3 != 0) {
			gc.add(Calendar.MONTH, -1);
		}
		setToBeginningOfMonth(gc);
	}
	
    /**
     * Rolls date to the first day of year and returns resulting Date.
     * 
     * @param date
     * @return
     */
	public static Date setToBeginningOfYear(Date date) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		setToBeginningOfYear(gc);
		return gc.getTime();
	}
		
	public static void setToBeginningOfYear(GregorianCalendar gc) {
		// The minimum of MONTH is 0, which is January.
		gc.set(GregorianCalendar.MONTH, gc.getMinimum(GregorianCalendar.MONTH));
		setToBeginningOfMonth(gc);
	}
	
	  /**
	   * Rolls date to the last millisecond of day and returns resulting Date.
	   * @return
	   */
	  public static Date setToEndOfDay(Date date)
	  {
		   GregorianCalendar gc = new GregorianCalendar();
		   gc.setTime(date);
		   setToEndOfDay(gc);
		   return gc.getTime();
	  }		
	  
	/**
	 * Rolls gregorian calendar to the last millisecond of day.
	 * 
	 * @param gc
	 */
	  public static void setToEndOfDay(GregorianCalendar gc) {
		  	// These maximums are 23, 59, 59 and 999.
		  	gc.set(GregorianCalendar.HOUR_OF_DAY, gc.getMaximum(GregorianCalendar.HOUR_OF_DAY));
			gc.set(GregorianCalendar.MINUTE, gc.getMaximum(GregorianCalendar.MINUTE));
			gc.set(GregorianCalendar.SECOND, gc.getMaximum(GregorianCalendar.SECOND));
			gc.set(GregorianCalendar.MILLISECOND, gc.getMaximum(GregorianCalendar.MILLISECOND));
	  }
	  
	  /**
	   * Rolls date to the last day of month and returns resulting Date.
	   * @return
	   */
	  public static Date setToEndOfMonth(Date date)
	  {
		   GregorianCalendar gc = new GregorianCalendar();
		   gc.setTime(date);
		   setToEndOfMonth(gc);
		   return gc.getTime();
	  }		  
	
	/**
	 * Rolls gregorian calendar to the last day of month and ensures that time is 
	 * equals to last millisecond in a day.
	 * 
	 * @param gc
	 */
	public static void setToEndOfMonth(GregorianCalendar gc) {
		// Moving to day 1 first keeps the month addition from clamping. The 31st of a month goes
		// to the 1st, then the 1st of the next month, then back one day to the 31st at
		// 23:59:59.999.
		setToBeginningOfMonth(gc);
		gc.add(GregorianCalendar.MONTH, 1);
		gc.add(GregorianCalendar.DATE, -1);
		setToEndOfDay(gc);
	}
	
	/**
	 * Rolls date to the last millisecond of its quarter and returns resulting Date.
	 * 
	 * @param date
	 * @return
	 */
	public static Date setToEndOfQuarter(Date date) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		// The date moves three months into the next quarter, rolls back to that quarter's start,
		// then drops 1 ms. For example, the 15th of May becomes the 15th of August, then the 1st
		// of July, then the 30th of June at 23:59:59.999.
		gc.add(GregorianCalendar.MONTH, 3);
		setToBeginningOfQuarter(gc);
		gc.add(GregorianCalendar.MILLISECOND, -1);
		return gc.getTime();
	}
	
	/**
	 * Rolls date to the last day of year and returns resulting Date.
	 * 
	 * @param date
	 * @return
	 */
	public static Date setToEndOfYear(Date date) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		setToEndOfYear(gc);
		return gc.getTime();
	}	  
	
	public static void setToEndOfYear(GregorianCalendar gc) {
		// Goes to the start of the next year and then back one day.
		gc.add(GregorianCalendar.YEAR, 1);
		setToBeginningOfYear(gc);
		gc.add(GregorianCalendar.DAY_OF_YEAR, -1);
		setToEndOfDay(gc);
	}
	

}
