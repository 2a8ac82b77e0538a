package org.op.tools.db.options;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.op.tools.db.DbTools;
import org.op.tools.logging.Logger;

/**
 * Stores options in a database table and caches the values read or written.
 * 
 */
public abstract class OptionsStore {

    public static final String YES = "yes";

    public static final String NO = "no";
    
    public static final String ASK = "ask";
    
    /**
     * Both maps are per instance and keyed by option id. cache holds the last string read or
     * written for each id.
     */
    private final HashMap<Integer, Boolean> changedFlags = new HashMap<Integer, Boolean>();
    private final HashMap<Integer, String> cache = new HashMap<Integer, String>();
    
    protected OptionsStore() {
        // shut up
    }

    /**
     * Create a date from a date string stored at the given option. The
     * string is expected to be in the form dd.MM.yyyy.
     * 
     * @param id the id of the option for the date.
     * @param plusDays if 0 we get the date from the db as stored. 1 for one day
     *    later an so on
     * @return the date from parse or null on errors.
     */
    public Date getDateFromDateString(int id, int plusDays) {
        // A missing value (null) or an unparsable one ends in the catch and yields null. A
        // negative plusDays moves the date back.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String res = getOption(id);
        try {
            Date d = sdf.parse(res);
            GregorianCalendar c = new GregorianCalendar();
            c.setTime(d);
            // Adding to DAY_OF_YEAR carries over into the month and year, so adding 1 to the last
            // day of a year gives the first day of the next.
            c.add(Calendar.DAY_OF_YEAR, plusDays);
            return c.getTime();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Create a date from a long string stored in milliseconds. Returns the current date if anything fails.
     * @param id the option id.
     * @return the date from milliseconds - never null.
     */
    public Date getDateFromLongString(int id) {
        try {
            // A missing or non-numeric value yields the current time, so "absent" and "now" look
            // the same to the caller.
            long millis = Long.parseLong(getOption(id));
            Date d = new Date(millis);
            d.setTime(millis);
            return d;
        } catch (Exception e) {
            return new Date();
        }
    }

    /**
     * Some values may be stored in the db where the db id and the value column
     * name is special and not unique.
     *
     * @return the name of the db id column for this options.
     */
    protected abstract String getIdColName();

    /**
     * Get a value from the database.
     * 
     * @param id the id of the option
     * @return the stored value as a string or null if not found.
     */
    public String getOption(int id) {
        
        // Only non-null values are served from the cache. A missing row is queried again on every
        // call.
        if (cache.get(id) != null) {
            return cache.get(id);
        }
        
        // If no connection is available, createStatement throws. The outer catch swallows this and
        // null is returned, as for a missing row.
        Connection c = DbTools.getConnection();

        Statement st;
        try {
            st = c.createStatement();

            // The id is an int, so it is concatenated without quoting.
            String cmd = "SELECT " + getValColName() + " FROM " + getTableName()
                    + " WHERE " + getIdColName() + " = " + id;

            ResultSet rs = null;
            try {
                rs = st.executeQuery(cmd);
                if (rs.next()) {
                    String s = rs.getString(1);
                    cache.put(id, s);
                    return s;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbTools.close(rs);
                DbTools.close(st);
            }

        } catch (Exception e) {
            // stifle
        }
        
        // Reached when there is no row or the query failed. Any cache entry for the id is dropped.
        cache.remove(id);
        return null;
    }

    /**
     * Get a value from the database.
     * 
     * @param id the id of the option
     * @return the stored value as a string array where the values have been
     *         separated by ### or <code>null</code> if there was no such option
     */
    public String[] getOptionAsArray(int id) {
        String res;
        if ((res = getOption(id)) != null) {
            // String.split drops trailing empty items, so "a###" gives {"a"}. An empty stored
            // string gives {""}.
            return res.split("###");
        }
        return null;
    }

    /**
     * Get a value from the database.
     * 
     * @param id the id of the option
     * @return the stored value as integer or 0 if not found.
     */
    public int getOptionAsInt(int id) {
        try {
            // A missing or non-numeric value gives 0, the same result as a stored 0.
            return Integer.parseInt(getOption(id));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Get a boolean value from the database.
     * 
     * @param id the id of the option
     * @return <code>true</code> if the value was 'yes', <code>false</code>
     *         otherwise.
     */
    public boolean getOptionBool(int id) {
        String s;
        if ((s = getOption(id)) != null) {
            // Only the exact lowercase "yes" counts as true. "no", "ask", other text and a missing
            // value are all false.
            if (s.equals("yes")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Some values may be stored in the db where the db id and the value column
     * name is special and not unique.
     *
     * @return the name of the value column for this options.
     */
    protected abstract String getValColName();

    /**
     * Some values may be stored in the db where the db id and the value column
     * name is special and not unique.
     *
     * @return the name of the db table for this options.
     */
    protected abstract String getTableName();

    /**
     * Some options need to have a save fired whenever actively written.
     * 
     * @param id the id of the option to check.
     * @return <code>true</code> when the option has been written since last
     *         reset.
     */
    public boolean hasChanged(int id) {
        // The flag is set by every setOption, even one whose write failed. It is cleared only by
        // resetChanged.
        if (changedFlags.get(id) != null) {
            return changedFlags.get(id);
        }
        return false;
    }

    /**
     * Increase a int option by an increment.
     * 
     * @param id the id of the option
     * @param increment the increment to add to the option.
     */
    public void incrementIntOption(int id, int increment) {
        try {
            int i = getOptionAsInt(id);
            // A missing value counts as 0, so the first call stores the increment itself. Adding
            // past the int range wraps around.
            setOption(id, i + increment);
        } catch (Exception e) {
            // stifle
            e.printStackTrace();
        }
    }

    /**
     * We may want to reset the "changed" flag.
     * 
     * @param id the option to reset.
     */
    public void resetChanged(int id) {
        changedFlags.put(id, false);
    }

    /**
     * Store the current date as a date string (dd.MM.yyyy) at the given option.
     * 
     * @param id the id of the option to be used.
     */
    public void saveNowAsDefaultDateString(int id) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String s = sdf.format(new Date());
        setOption(id, s);
    }
    /**
     * Store the current date as a long string in milliseconds at the given option.
     * 
     * @param id the id of the option to be used.
     */
    public void saveNowAsLongString(int id) {
        // Stores epoch milliseconds as a decimal string, the form getDateFromLongString parses.
        setOption(id, "" + (new Date().getTime()));
    }
    /**
     * Store a boolean option to db.
     * 
     * @param id the id of the option
     * @param b the boolean to store. yes or no.
     */
    public void setOption(int id, boolean b) {
        if (b) {
            // Stores the literal YES or NO, which getOptionBool compares against.
            setOption(id, YES);
        } else {
            setOption(id, NO);
        }
    }

    /**
     * Save a value to the database.
     * 
     * @param id the id of the option
     * @param value the value to store as integer
     */
    public void setOption(int id, int value) {
        setOption(id, String.valueOf(value));
    }

    /**
     * Save a value to the database.
     * 
     * @param id the id of the option
     * @param value the value to store
     */
    public void setOption(int id, String value) {
        Connection c = DbTools.getConnection();

        Statement st = null;
        String cmd = "";
        try {
            // fix single quotes (in the SQL only, the cache keeps the value)
            st = c.createStatement();

            cmd = "INSERT OR REPLACE INTO " + getTableName() + " ( " + getIdColName() + ", "
                    + getValColName() + ") VALUES (" + id + ",'" + value.replace("'", "''") + "')";
            st.execute(cmd);
        } catch (Exception e) {
            Logger.getLogger().log(e);
        } finally {
            DbTools.close(st);
        }
        // These run even when the statement failed, so later reads in this process see the new
        // value whatever the table holds.
        changedFlags.put(id, true);
        cache.put(id, value);
    }

    /**
     * Save values to the database, separated by ###.
     * 
     * @param id the id of the option
     * @param value the values to store
     */
    public void setOption(int id, String[] value) {
        String s = "";
        for (String item : value) {
            s += item + "###";
        }
        // Strips the trailing separator: {"a","b"} becomes "a###b" and an empty array becomes "".
        // Items that contain ### split differently when read back.
        if (s.lastIndexOf("###") >= 0) {
            s = s.substring(0, s.lastIndexOf("###"));
        }

        setOption(id, s);
    }
}
