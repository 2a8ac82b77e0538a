/*
 * Holds the table and column names that the OptionsStore subclasses return for building their SQL.
 */
package org.op.tools.db;

public class OptDbC {
    
    /**
     * The table names below are computed once at class initialization, so assigning a new prefix
     * later does not change them.
     */
    public static String TABLENAMEPREFIX = "OPT_";

    // table appoptions
    public static String T_APPOPTIONS_AO = TABLENAMEPREFIX + "APPOPTIONS";
    public static String C_AO_ID = "AO_ID";
    public static String C_AO_VALUE = "AO_VALUE";
    
    // table uioptions
    public static String T_UIOPTIONS_UO = TABLENAMEPREFIX + "UIOPTIONS";
    public static String C_UO_ID = "UO_ID";
    public static String C_UO_VALUE = "UO_VALUE";
    
    // table miscdata
    public static String T_MISCDATA_MD = TABLENAMEPREFIX + "MISCDATA";
    public static String C_MD_ID = "MD_ID";
    public static String C_MD_VALUE = "MD_VALUE";
}
