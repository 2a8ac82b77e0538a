/*
 * Binds OptionsStore to the misc data table, with one instance built when the class initializes
 * and returned by getInstance.
 */
package org.op.tools.db.options;

import org.op.tools.db.OptDbC;

public class MiscDataStore extends OptionsStore {

    // ***************************
    
    private static MiscDataStore instance = null;

    static {
        instance = new MiscDataStore();
    }

    public static MiscDataStore getInstance() {
        return instance;
    }

    /**
     * Protected rather than private, so a subclass can create further instances, each with its own
     * cache separate from the one behind getInstance.
     */
    protected MiscDataStore() {
        super();
    }

    @Override
    protected String getIdColName() {
        return OptDbC.C_MD_ID;
    }

    @Override
    protected String getTableName() {
        return OptDbC.T_MISCDATA_MD;
    }

    @Override
    protected String getValColName() {
        return OptDbC.C_MD_VALUE;
    }
}
