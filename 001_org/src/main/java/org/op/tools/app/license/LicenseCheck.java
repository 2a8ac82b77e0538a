/*
 * Derives license validity and type by brute force over candidate keys. For a product line such as
 * "Name v3", it rebuilds keys with ActivationKeyBuilder.buildKey for every version, sub-version,
 * range and suffix, and compares each with the given serial. search returns the first match as a
 * CheckResult; checkLicense and isRestricted interpret that result. The single-key getLicenseType
 * scans range starts and returns the matching start as the type code. The array form accepts a
 * restricted first key only when each following key starts where the previous one's second version
 * and count end, and the last key is unrestricted.
 */
package org.op.tools.app.license;

import java.util.ArrayList;
import java.util.List;

import org.ActivationKeyBuilder;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;

public class LicenseCheck {
    /** the list of possible suffixes, the empty string is always the first entry */
    private final List <String> suffixes = new ArrayList<>();


    /**
     * The given list is copied after the empty suffix; null adds nothing, and duplicates are kept
     * and tried again.
     */
    public LicenseCheck (List <String> suffixes){
        this.suffixes.clear();
        this.suffixes.add("");
        if(suffixes!=null) {
            this.suffixes.addAll(suffixes);
        }
    }
    /** result of a key search, all values are 0 if no key matched */
    final class CheckResult {
        /**
         * A range match fills all four numbers (v, subV, r, rEnd) and leaves suffix null. A
         * single-range match sets secondVersion and secondCount to 0 and stores the suffix, which
         * may be empty.
         */
        final int firstVersion;
        final int secondVersion;
        final int firstCount;
        final int secondCount;
        final String suffix;
        public CheckResult(int firstVersion, int secondVersion, int firstCount, int secondCount, String suffix){
            this.firstVersion    = firstVersion;
            this.secondVersion   = secondVersion;
            this.firstCount      = firstCount;
            this.secondCount     = secondCount;
            this.suffix          = suffix;
        }
    }
    
    public LicensePermissions checkLicense(ILicenseable licOwner, String serial, String line, String product) {
        final CheckResult res = search(serial, line, product);
        // All zeros means no key matched, so the result is valid, uses the no-key type and carries
        // a null hint.
        if (res.secondCount==0 && res.firstCount == 0 && res.secondVersion == 0 && res.firstVersion==0) {
            return new LicensePermissions( true, licOwner.getLicenseTypeNoKey(), null, null
                    , licOwner.getPermissionSetter() );
        }
        String reqHint = null;  
        // A hint is built when the key names a different second version or count, or carries a
        // non-empty suffix. For example, a match with v=1, subV=2 gives "Name v2, " plus the
        // display name of secondCount.
        if((res.secondVersion>0 && res.secondVersion!=res.firstVersion)
                || (res.secondCount>0 && res.secondCount!=res.firstCount) || (res.suffix!=null && res.suffix.length()>0)) {
                reqHint = res.suffix!=null && res.suffix.length()!=0 ? res.suffix :      
                    firstWord(line)+" v"+res.secondVersion+", "+licOwner.getDisplayName(res.secondCount);
        }
        // Valid only when the second version and second count are 0 or equal to the first ones.
        // For example, r=1, rEnd=3 is invalid. The type comes from a separate single-key scan.
        return new LicensePermissions((res.secondVersion == 0 || res.firstVersion == res.secondVersion)
                && (res.secondCount == 0 || res.secondCount == res.firstCount)
                , getLicenseType(licOwner, serial, line, product), reqHint, null, licOwner.getPermissionSetter() );
    }

    /** tries all versions, ranges and suffixes of the line until a key matches */
    private CheckResult search(String serials, String line, String product) {
        new ActivationKeyBuilder();
        // "Name v3" gives vMax 3; a vMax of 0 skips every loop and yields the all-zero result.
        final int vMax = parseVersion(line);
        final String prod = firstWord(line);
       // Loop order decides which match wins: lowest v, then subV, r and rEnd, then suffix order.
       // The number of combinations is vMax squared times 100 times the suffix count, so vMax 3
       // with two suffixes makes 1800 combinations of up to two builds each.
       for (int v = 1; v <= vMax; v++) {
           for (int subV = 1; subV <= vMax; subV++) {
               for (int r = 1; r < 11; r++) {
                   for (int rEnd = 1; rEnd < 11; rEnd++) {
                       for (String suffix: suffixes) {
                           String line2 = buildKey(prod, v, suffix, subV);
                           // The range form, such as "Name v1<-v2" with range "1<-3", is accepted
                           // only for the empty suffix.
                           if (serials.equals(ActivationKeyBuilder.buildKey(line2, formatRange(r, rEnd), product)) 
                               && suffix.length()==0) {
                               return new CheckResult(v, subV, r, rEnd, null);
                           }
                           // The single-range form is tried only when versions differ or a suffix
                           // is present. With equal versions and no suffix it equals the range
                           // form for r == rEnd, which the first test already covers.
                           if ((v!=subV || suffix.length()>0)
                               && serials.equals(ActivationKeyBuilder.buildKey(line2, String.valueOf(r), product))) {
                               return new CheckResult(v, 0, r, 0, suffix);
                           }
                       }
                   }
               }
           }
       }
       return new CheckResult(0, 0, 0, 0, null);
    }
    /**
     * Returns the first range start r, from 0 to 10, whose key built with version vMax and
     * sub-version s matches. That r is the license type.
     */
    public int getLicenseType(ILicenseable licOwner, String activationCode, String line, String product) {
        new ActivationKeyBuilder();
        final int vMax = parseVersion(line);

        // A version-0 line returns the V0 type without examining the key.
        if(vMax==0) {
            return licOwner.getLicenseTypeV0();
        }
        // The start is LICENSE_TYPE_DEMO, 0, so the negative types are never returned by this
        // scan.
        int rangeLow = ILicenseable.LICENSE_TYPE_DEMO, rangeHigh = 11;
        for (int r = rangeLow; r < rangeHigh; r++) {
            for (int s = 1; s <= vMax; s++) {
                for (int rEnd = 1; rEnd < 11; rEnd++) {
                   for (String str: suffixes) {
                       if (ActivationKeyBuilder.buildKey(buildKey(line, vMax, str, s), formatRange(r, rEnd), product).equals(activationCode)) {
                           return r;
                       }
                   }
                }
            }
        }
        // No combination matched the code.
        return licOwner.getLicenseTypeNoKey();
    }
    public int getLicenseType(ILicenseable licOwner, String [] activationCodes, String line, String product) {
        final int vMax = parseVersion(line);
        if(vMax==0)  {
            licOwner.getLicenseTypeV0();
        }
        // Null or empty input yields the no-key type.
        if(activationCodes==null || activationCodes.length<1)  {
            return licOwner.getLicenseTypeNoKey();
        }
        // An unrestricted first key alone decides the type, and the remaining keys are ignored.
        if(!isRestricted(activationCodes[0], line, product)) {
            // e.g. full
            return getLicenseType(licOwner, activationCodes[0], line, product); 
        }
        // A restricted first key needs at least one follow-up key; otherwise the app manager's
        // no-key type is returned.
        if(activationCodes==null || activationCodes.length<2)  {
            return JavaApplication.getApp().getLicenseManager().getLicenseTypeNoKey();
        }
        // Once a link fails, later iterations skip their checks, so the flag stays false.
        boolean licenseChainOK = true;
        for (int i = 0; i<activationCodes.length-1; i++) {
            String keyPrev = activationCodes[i];
            String keyCurr = activationCodes[i+1];
            if (licenseChainOK) {
                // follow the suffixes of the previous key to the line it refers to
                String keyLine = line;
                String suffix;
                // Each non-empty suffix becomes the next line by inserting a blank before its last
                // 'v', so "Otherv2" becomes "Other v2". A suffix without 'v' makes substring throw
                // StringIndexOutOfBoundsException.
                while ((suffix = search(keyPrev, keyLine, product).suffix) != null && suffix.length() != 0) {
                    keyLine = suffix.substring(0, suffix.lastIndexOf('v')) + " " + suffix.substring(suffix.lastIndexOf('v'));
                }
                // Every search call repeats the full scan, even for a key already searched against
                // this line.
                int prevVersion = search(keyPrev, keyLine, product).secondVersion;
                int currVersion = search(keyCurr, keyLine, product).firstVersion;
                // The current key must match, and its first version must equal the previous key's
                // second version unless that is 0. For example, previous v1<-v2 requires current
                // firstVersion 2.
                if (currVersion != 0 && (prevVersion <= 0 || currVersion == prevVersion)) {
                    int prevCount = search(keyPrev, keyLine, product).secondCount;
                    int currCount = search(keyCurr, keyLine, product).firstCount;
                    // The same rule for counts: previous rEnd 3 requires current r to be 3.
                    licenseChainOK = currCount != 0 && (prevCount <= 0 || currCount == prevCount);
                } else {
                    licenseChainOK = false;
                }
            }
        }
        // The final key must be unrestricted for the chain to count.
        licenseChainOK = licenseChainOK && !isRestricted(activationCodes[activationCodes.length-1], line, product);
        if(!licenseChainOK) {
            return JavaApplication.getApp().getLicenseManager().getLicenseTypeNoKey();
        }
        // The type comes from the first key, not from the last one in the chain.
        return getLicenseType(licOwner, activationCodes[0], line, product);
    }

    /** Converts range as int to String<br>
     * Sample: 1,1 to 1; 1,2 to 1&lt;-2 */
    private static String formatRange(int start, int end) {
       return start==end ? String.valueOf(start) : (String.valueOf(start)+"<-"+end);
    }

    /** builds the line from the first word of the line, the version, the suffix and the sub version */
    private static String buildKey(String line, int v, String suffix, int subV){
       // Only the first word is used, so "Name v3" and "Name" build the same key.
       final String prod = firstWord(line);
       // Examples: ("Name",2,"",2) gives "Name v2"; ("Name",1,"",2) gives "Name v1<-v2";
       // ("Name",2,"X",2) gives "Name v2<-X"; ("Name",1,"X",2) gives "Name v1<-Xv2".
       if(suffix == null || suffix.length() == 0){
           if(v == subV) {
               return prod+" v"+v;
           }
           return prod+" v"+v+"<-v"+subV; 
       } else {
           if(v == subV) {
               return prod+" v"+v+"<-"+suffix;
           }
           return prod+" v"+v+"<-"+suffix+"v"+subV;
       }
    }

    /** @return the digits behind the last blank as number
     * @see firstWord */
    private static int parseVersion(String line) {
        try {
            // The substring keeps the blank itself. With no blank, substring(-1) throws, the
            // exception is caught, and the whole line is parsed instead.
            line=line.substring(line.lastIndexOf(" "));
        } catch(Exception e) {
            //nothing to do
        }
        return Integer.parseInt(StringTools.keepNumbers(line));
    }

    /** @return <code>line</code> if it has no blank, otherwise the part before the first blank */
    private static String firstWord(String line) {
        try {
            // With no blank, substring(0, -1) throws, the exception is caught, and the line is
            // returned unchanged.
            line=line.substring(0, line.indexOf(' '));
        } catch(Exception e) {
            //nothing to do
        }
        return line;
    }
    public boolean isRevoked(String serial){
        return false;
    }
    /** @return true if the key is restricted by version, range or suffix */
    private boolean isRestricted(String serial, String line, String product) {
        final CheckResult res = search(serial, line, product);
        // An all-zero no-match result counts as unrestricted. A single-range match with differing
        // versions counts as restricted because its secondVersion is 0.
        if (res.firstVersion!=res.secondVersion || res.firstCount!=res.secondCount
            || (res.suffix!=null && res.suffix.length()>0)) {
            return true;
        }
        return false;
    }
}
