package np.app.fixflick;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.op.tools.app.license.BasicLicenseManager;
import org.op.tools.app.license.ILicensePermissionSetter;
import org.op.tools.app.license.LicensePermissions;
import org.op.tools.app.license2.LicenseCheckerWebActivation;
import org.op.tools.app.license2.TrialPeriodChecker;
import org.op.tools.misc.DateTools;

/** FixFlick's licence: full when a stored key is activated by the licence server,
 * else a demo until the local trial ends, then an expired demo */
public class FxLicenseManager extends BasicLicenseManager {
    /**
     * Starts as an expired demo, so nothing is allowed until setLicense or getLicenseTypeNoKey has
     * set the type.
     */
    private int type = LICENSE_TYPE_DEMO_EXPIRED;
    private Date validTill;

    @Override
    public int getLicenseType() {
        return type;
    }

    @Override
    public int getLicenseTypeV0() {
        return type;
    }

    /** the local trial: a demo for 31 days from the first start */
    @Override
    public int getLicenseTypeNoKey() {
        validTill = new TrialPeriodChecker().getTrialLocal().expire;
        // Only a time strictly after the trial end counts as expired. At the end instant itself it
        // is still a demo.
        type = new Date().after(validTill) ? LICENSE_TYPE_DEMO_EXPIRED : LICENSE_TYPE_DEMO;
        return type;
    }

    @Override
    public String getLicenseValidTill() {
        // Empty until the trial end has been read. A full licence leaves it as it was.
        return validTill == null ? "" : new SimpleDateFormat(DateTools.DEFAULT_DATE_FORMAT).format(validTill);
    }

    @Override
    public void setLicense(String[] keys, String salt, String product, List<String> excludeNames) {
        // Only the first key is checked. Null or no keys, or a key the server does not activate,
        // fall back to the trial.
        if (keys != null && keys.length > 0 && new LicenseCheckerWebActivation().hasLicense(keys[0])) {
            type = LICENSE_TYPE_FULL;
        } else {
            getLicenseTypeNoKey();
        }
    }

    @Override
    public ILicensePermissionSetter getPermissionSetter() {
        return null;
    }

    @Override
    public LicensePermissions checkLicense(String serial, String product, String salt, List<String> excludeNames) {
        setLicense(new String[] {serial}, salt, product, excludeNames);
        // Work is allowed for a full licence and a running demo; only an expired demo is refused.
        return new LicensePermissions(type != LICENSE_TYPE_DEMO_EXPIRED, type, "", "", null);
    }

    @Override
    public String getDisplayName(int licenseType) {
        return licenseType == LICENSE_TYPE_FULL ? "Full" : licenseType == LICENSE_TYPE_DEMO ? "Demo" : "Demo expired";
    }

    @Override
    public void checkRentalExpiry() {
        // no rental licences
    }

    /** the licence gate: true when the program may work */
    public boolean isWorkAllowed(String appName) {
        loadLicenseFromDb(appName);
        return licStatus.isValid() && type != LICENSE_TYPE_DEMO_EXPIRED;
    }
}
