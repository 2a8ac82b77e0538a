/*
 * Base license manager that holds the current LicensePermissions in licStatus and rebuilds it from
 * stored options. When option 5 is empty, it uses the no-key type. Otherwise it hands the keys
 * from option 0 to the app's license manager and maps the resulting type to a valid or invalid
 * permissions object with a user message. Subclasses supply the type lookups, the permission
 * setter and the rental expiry check.
 */
package org.op.tools.app.license;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.misc.StringTools;

public abstract class BasicLicenseManager implements ILicenseable {
    /**
     * Null until loadLicenseFromDb has run.
     */
    protected LicensePermissions licStatus;

    @Override public LicensePermissions getLicensePermissions () {
        return licStatus;
    }

    @Override public boolean isPayg() {
        return getLicenseType() == ILicenseable.LICENSE_TYPE_PAYG ? true : false;
    }

    @Override public boolean isRent() {
        // True for both active and expired rentals, so callers can distinguish them only through
        // getLicenseType.
        return getLicenseType() == ILicenseable.LICENSE_TYPE_RENT ||
               getLicenseType() == ILicenseable.LICENSE_TYPE_RENT_EXPIRED ? true : false;
    }

    /** loads the stored license keys and sets the license status accordingly */
    public void loadLicenseFromDb(String salt) {
        // The option 5 value is passed to setLicense as its product argument; if it is null or
        // empty, no keys are read.
        String saltedKey = AppOptionsStore.getInstance().getOption(5);
        if(saltedKey==null || saltedKey.length()==0) {
            // Uses the app's registered license manager for the no-key type rather than this
            // instance; the result is valid, with an empty requires string and a null message.
            licStatus = new LicensePermissions(true, JavaApplication.getApp().getLicenseManager().getLicenseTypeNoKey(), "", null, getPermissionSetter());
            return;
        }
        String[] keys      = AppOptionsStore.getInstance().getOptionAsArray(0);
        // The manager that receives the keys is the app's registered one, while the result is
        // stored in this instance's licStatus.
        ILicenseable manager = JavaApplication.getApp().getLicenseManager();
        manager.setLicense(keys, salt, saltedKey, JavaApplication.getApp().getPreviousNames());
        int tid    = manager.getLicenseType();
        // Demo stays valid but warns about its expiry date. Expired demo and expired rental are
        // invalid. Every other type is valid with an empty message.
        if(tid==ILicenseable.LICENSE_TYPE_DEMO){
            licStatus = new LicensePermissions(true, tid, "", "You are using a demo license" +
                    " which will expire on " + manager.getLicenseValidTill(), getPermissionSetter());
        } else if(tid==ILicenseable.LICENSE_TYPE_DEMO_EXPIRED) {
            licStatus = new LicensePermissions(false, tid, "", "Your demo license has expired" +
                    " on " + manager.getLicenseValidTill()+"."+StringTools.BR+
                    "Please purchase a license to continue using this software."
                    , getPermissionSetter());
        } else {
            if (tid==ILicenseable.LICENSE_TYPE_RENT_EXPIRED) {
                licStatus = new LicensePermissions(false, tid, "", "Your rental period has expired" +
                    " on " + manager.getLicenseValidTill()+"."+StringTools.BR+
                    "Please extend your rental period or purchase a license to continue using this software.", getPermissionSetter());
            } else {
                licStatus = new LicensePermissions(true, tid, "", "", getPermissionSetter());
            }
        }
    }

    public abstract void checkRentalExpiry();
}
