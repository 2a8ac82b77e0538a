package org.op.tools.db.options;

import org.op.tools.db.OptDbC;

public class UiOptionsStore extends OptionsStore {
    
    public static final String VAL_BOUNDS = "bounds";

    public static final String VAL_SELECTED = "selected";

    public static final String VAL_COLS = "columns";

    public static final String VAL_TEXT = "text";
    
    public static final String VAL_ITEM = "item";
    
    public static final String VAL_ITEMCOUNT = "itemcount";
    
    /**
     * Get an id for a table.<br>
     * This id should be used when reading or updating options for a table in
     * the ui. The Class name has to be unique in the app and the "uibeanname"
     * has to be unqiue in the UI.
     * 
     * @param clazz the objects classname the beaname belongs to. can be null.
     * @param uibeanname the name of the ui bean.
     * @return an id for use in the db.
     */
    public static int getId(String clazz, String uibeanname) {
        // The id is the hash of the concatenated string, so ("A","B") and ("AB","") give the same
        // id. A null clazz contributes the text "null".
        int result = Math.abs((clazz + uibeanname).hashCode());
        return result;
    }
    
    // ***************************
    
    private static UiOptionsStore instance = null;

    static {
        // Created at class load. The constructor is private, so this is the only instance and
        // holds the only cache.
        instance = new UiOptionsStore();
    }

    public static UiOptionsStore getInstance() {
        return instance;
    }

    private UiOptionsStore() {
        super();
    }

    @Override
    protected String getIdColName() {
        return OptDbC.C_UO_ID;
    }

    @Override
    protected String getTableName() {
        return OptDbC.T_UIOPTIONS_UO;
    }

    @Override
    protected String getValColName() {
        return OptDbC.C_UO_VALUE;
    }
}
