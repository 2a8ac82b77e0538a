/*
 * Opens a URL in the desktop's default browser through java.awt.Desktop. A bad URL string or a
 * failed launch is logged, and on platforms without desktop or browse support the call does
 * nothing.
 */
package org.op.tools.ui;

import java.awt.Desktop;
import java.net.URI;
import java.net.URISyntaxException;

import org.op.tools.app.JavaApplication;

public class SystemBrowser {
	public static void navigate(String url) {
		try {
			navigate(new URI(url));
		} catch (URISyntaxException ex) {
			// The log line holds the parser message followed by the raw url.
			JavaApplication.log(ex.getMessage() + " " + url);
		}
	}

	public static void navigate(URI uri) {
		if (canNavigate()) {
			Desktop desktop = Desktop.getDesktop();
			// Without the BROWSE action, or without desktop support, the method returns quietly
			// with nothing logged.
			if (desktop.isSupported(Desktop.Action.BROWSE))
				try {
					desktop.browse(uri);
				} catch (Exception ex) {
					JavaApplication.log(ex);
				}
		}
	}

	public static boolean canNavigate() {
		return Desktop.isDesktopSupported();
	}
}
