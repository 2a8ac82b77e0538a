/*
 * Contract for license managers: integer type codes from -2 to 10, plus methods to load keys and
 * to query the type, expiry date, permissions and display names.
 */
package org.op.tools.app.license;

import java.util.List;

public interface ILicenseable {
    public static final int LICENSE_TYPE_FREE_BETA = -2;
    public static final int LICENSE_TYPE_DEMO_EXPIRED = -1;
    public static final int LICENSE_TYPE_DEMO = 0;
    public static final int LICENSE_TYPE_BASIC_S = 1;
    public static final int LICENSE_TYPE_BASIC_L = 2;
    public static final int LICENSE_TYPE_ADVANCED_L = 3;
    public static final int LICENSE_TYPE_PRO_L = 4;
    public static final int LICENSE_TYPE_ADVANCED_S = 5;
    public static final int LICENSE_TYPE_PRO_S = 6;
    /** Pay As You Go */
    public static final int LICENSE_TYPE_PAYG = 7;
    public static final int LICENSE_TYPE_FULL = 8;
    /** rental license */
    public static final int LICENSE_TYPE_RENT = 9;
    public static final int LICENSE_TYPE_RENT_EXPIRED = 10;
    /**
     * One past the highest type code, 10.
     */
    public static final int LICENSE_TYPE_LAST = 11;

    /** @return -2-10 */
    int getLicenseType();

    /**
     * LicenseCheck returns this type when the product line's version parses to 0.
     */
    int getLicenseTypeV0();

    /**
     * Type used when no key is stored or when no candidate key matches.
     */
    int getLicenseTypeNoKey();

    String getLicenseValidTill ();
    
    /**
     * BasicLicenseManager passes the stored option 5 value as product and the app's
     * getPreviousNames as excludeNames.
     */
    void setLicense( String [] keys, String salt, String product, List<String> excludeNames );
    
    ILicensePermissionSetter getPermissionSetter();

    LicensePermissions getLicensePermissions ();

    LicensePermissions checkLicense(String serial, String product, String salt, List<String> excludeNames);

    boolean isPayg ();

    boolean isRent ();

    String getDisplayName(int licenseType);
}
