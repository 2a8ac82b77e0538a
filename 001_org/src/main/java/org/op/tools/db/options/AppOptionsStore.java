/*
 * Binds OptionsStore to the application options table and offers one shared instance. The int
 * constants are option ids that callers pass to the inherited get and set methods. Each id is the
 * value of the id column of one row, and the inherited cache is keyed on the same id, so reads and
 * writes through this one instance stay consistent with each other.
 */
package org.op.tools.db.options;

import org.op.tools.db.OptDbC;

public class AppOptionsStore extends OptionsStore {
    
    /**
     * Each id is written into the SQL as a bare number, so getOption(OPT_DB_VERSION) runs SELECT
     * AO_VALUE FROM OPT_APPOPTIONS WHERE AO_ID = 1. Two constants with equal values would share
     * one row and one cache entry.
     */
    public static final int OPT_LICENSE_KEY = 0;
    
    public static final int OPT_DB_VERSION = 1;
    
    public static final int OPT_FLASH_INSTALLED = 2;

    public static final int OPT_KEYWORD_OPTI_DA = 3;
    
    public static final int OPT_KEYWORD_OPTI_PHRASE = 4;

    public static final int OPT_USER_NAME = 5;
    
    public static final int OPT_USER_PW = 6;
    
    public static final int OPT_MAX_DB_SIZE_MB = 7;
    
    public static final int OPT_SEARCH_LANGUAGE = 8;
    
    public static final int OPT_LAST_UPDATE = 9;
    
    public static final int OPT_UPDATE_STARTED = 11;
    
    public static final int OPT_LAST_CLEANFETCH = 12;
    
    public static final int OPT_SHOWSALES_IS = 13;
    
    public static final int OPT_SHOWSALES_EL = 14;
    
    public static final int OPT_SHOWSALES_GI = 15;
    
    public static final int OPT_SHOWSALES_PP = 16;
    
    public static final int OPT_SHOWSALES_FREE = 17;
    
    /**
     * Read through getOptionBool, which returns true only for the stored text yes; setOption with
     * a boolean writes yes or no.
     */
    public static final int OPT_AUTO_LOGIN = 19;
    
    public static final int OPT_RELEASENOTESSHOWNFORVERSION = 20;
    
    public static final int OPT_CHECK_FOR_DEACTIVATED = 21;
    
    public static final int OPT_PAYG_PW = 30;
    
    public static final int OPT_LASTCHECK_COLLECTIONS = 31;
    
    public static final int OPT_PAYG_BALANCE = 32;
    
    public static final int OPT_LAST_RC_PRICE_UPDATE = 33;
    
    public static final int OPT_REFETCH_ALL_COLLECTIONS = 34;

    public static final int OPT_SHOWSALES_WEEKEND = 35;
    
    public static final int OPT_SHOWSALES_PHOTO = 36;
    
    public static final int OPT_SHOWSALES_VIDEO = 37;
    
    public static final int OPT_SHOWSALES_ILLUSTRATION = 38;
    
    public static final int OPT_SHOWSALES_FLASH = 39;
    
    public static final int OPT_SHOWSALES_AUDIO = 40;
    
    public static final int OPT_GIPP_INDEPTHCHECK_LASTMONTH = 41;
    
    public static final int OPT_GIPP_INDEPTHCHECK_PERFORM = 42;

    public static final int OPT_SHOWSALES_SUBS = 43;
    
    public static final int OPT_CPUNOISEMODE = 44;
    
    public static final int OPT_SHOWNOHINTS = 46;
    
    public static final int OPT_HAS_LICENSE = 47;
    
    public static final int OPT_TRIAL_START_RC2 = 48;
    
    public static final int OPT_TRIAL_START_LOCAL = 49;
    
    public static final int OPT_OCL_INIT_UNFINISHED = 51;
    
    public static final int OPT_OCL_DISABLE = 52;
    
    public static final int OPT_APP_STARTED_NOT_CLOSED = 53;
    
    public static final int OPT_NOISEWARNING_SHOWN = 54;
    
    public static final int OPT_LANG = 55;
    
    public static final int OPT_LAST_OPEN_PATH = 56;
    
    public static final int OPT_EXEC_COUNT = 570;
    
    public static final int OPT_JOBS_COUNT_V = 58;
    
    public static final int OPT_JOBS_COUNT_P = 59;
    
    public static final int OPT_REVIEW_REQUESTED = 60;
    
    public static final int OPT_HAS_LICENSE_PROMO_VERSION = 62;
    
    public static final int OPT_LAST_SAVE_PATH1 = 63;
    
    public static final int OPT_DBLOG = 64;
    
    // ***************************
    
    private static AppOptionsStore instance = null;

    static {
        // Built once when the class initializes, so getInstance never returns null, and every
        // caller shares one cache and one set of changed flags.
        instance = new AppOptionsStore();
    }

    public static AppOptionsStore getInstance() {
        return instance;
    }

    /**
     * Private, so no second instance can hold its own cache and return values that were since
     * overwritten through getInstance.
     */
    private AppOptionsStore() {
        super();
    }

    @Override
    protected String getIdColName() {
        // The three names returned by these overrides are concatenated into the SELECT and INSERT
        // OR REPLACE statements that OptionsStore builds.
        return OptDbC.C_AO_ID;
    }

    @Override
    protected String getTableName() {
        return OptDbC.T_APPOPTIONS_AO;
    }

    @Override
    protected String getValColName() {
        return OptDbC.C_AO_VALUE;
    }
}
