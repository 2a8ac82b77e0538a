/*
 * Static helpers that report the host OS, CPU count, architecture and Java runtime from system
 * properties and commons-lang SystemUtils.
 */
package org.op.tools.application;

import org.apache.commons.lang3.SystemUtils;
import org.op.tools.misc.StringTools;

public class OsTools {

	public static int getCores() {
		return Runtime.getRuntime().availableProcessors();
	}

	public static String getDatamodel() {
		// This property is vendor-specific; on runtimes without it, the result is null.
		return System.getProperty("sun.arch.data.model");
	}

	/**
	 * 
	 * @return {@code jdk1.6.0_45}=6 {@code jdk1.7.0_81}=7 {@code jdk1.8.0_11}=8
	 *
	 */
	public static int getJavaVersion() {
		try {
			String ver = System.getProperty("java.version");
			String vers[] = ver.split("\\.");
			// "11.0.2" gives 11, while "1.8.0_11" gives 1, which is corrected below to 8. Any
			// parse failure returns -1.
			int out = Integer.parseInt(vers[0]);
			// old scheme "1.x.y": the major version is the second part
			if (out == 1) {
				out = Integer.parseInt(vers[1]);
			}
			return out;
		} catch (Exception e) {
			return -1;
		}
	}

	public static String getStackTrace() {
		// Captures the caller's stack by creating an exception without throwing it.
		return StringTools.toStringWithStackTrace(new Exception(""));
	}

	public static String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	public static String getUserDir() {
		if (isOsWindows()) {
			return System.getProperty("user.home");
		} else {
			return System.getProperty("user.home");
		}
	}

	public static boolean is32BitJava() {

		// String.valueOf turns a missing property into "null", so the check returns false instead
		// of throwing.
		String nArch = String.valueOf(System.getProperty("sun.arch.data.model"));

		if (nArch.indexOf("32") >= 0) {
			return true;
		} else {
			return false;
		}

	}

	public static boolean isOsLinux() {
		// IS_OS_UNIX covers every Unix-like system, including Mac, so this can be true there too.
		return SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_UNIX;
	}

	public static boolean isOsMac() {
		return SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX;
	}

	public static boolean isOsWindows() {
		return SystemUtils.IS_OS_WINDOWS;
	}

	public static boolean isX64() {

		String osArch = String.valueOf(System.getProperty("os.arch"));

		// Matches any arch containing "64", such as "amd64" and "aarch64".
		if (osArch.indexOf("64") >= 0) {
			return true;
		} else {
			return false;
		}

	}

	public static boolean isX86() {
		String osArch = String.valueOf(System.getProperty("os.arch"));

		// Matches "x86" and "i386"; "x86_64" also matches, so this and isX64 can both be true.
		if (osArch.indexOf("86") >= 0) {
			return true;
		} else {
			return false;
		}
	}
}
