package org.op.tools.app.license;

import java.util.HashMap;

public class LicensePermissions {
	public static final int LIMIT_MAXVAL = 99999999;
	/** describes the type as int */
	protected int licenseType;
	/** optional hint for requirements like buy more licenses or get an upgrade */
	protected String requires;
	/** optional message for the user */
	protected String message;
	protected HashMap<String, Boolean> permissions = new HashMap<String, Boolean>();
	protected HashMap<String, Integer> limits      = new HashMap<String, Integer>();
	protected boolean valid;
	
	/**
	 * A non-null setter replaces both maps for the type; without one, both stay empty, so every
	 * permission is false and every limit is 0.
	 */
	public LicensePermissions(boolean valid, int licenseType, String requires, String message, ILicensePermissionSetter setter){
		this.valid      = valid;
		this.licenseType     = licenseType;
		this.requires     = requires;
		this.message   = message;
		if (setter != null){
			permissions = setter.getPermissions(licenseType);
			limits      = setter.getLimits(this.licenseType);
		}
	}
	public int getLicenseType(){
		return licenseType;
	}
	/** @return 0 if limit not defined! */
	public int getLimit(String limit){
		// Checking the key first avoids unboxing null for missing keys, but a key mapped to null
		// still throws.
		if (limits.containsKey(limit)) {
			return limits.get(limit);
		}
		return 0;
	}
	public String getMessage(){
		return message;
	}
	public String getRequires(){
		return requires;	
	}
	public boolean hasPermission(String permission){
		if (permissions.containsKey(permission)){
			return permissions.get(permission);
		}
		return false;
	}
	public boolean isValid(){
		return valid;
	}
}
