package org.op.tools.app.license;

import java.util.HashMap;

/**
 * Both maps replace the empty defaults in LicensePermissions; a null map makes every lookup there
 * throw.
 */
public interface ILicensePermissionSetter {
    /** @return the permissions for the given license type */
    HashMap<String, Boolean> getPermissions(int licenseId);

    /** @return the limits for the given license type */
    HashMap<String, Integer> getLimits(int licenseId);
}
