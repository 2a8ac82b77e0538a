/*
 * Base class for a desktop application. The constructor stores the instance in a static field so
 * that the static helpers getLabel and log can reach it. It then creates the Logger and calls the
 * subclass hooks loadProperties, initMisc and initStringMap in that order. Subclasses supply
 * names, versions, edition, license manager, labels and settings; this class combines them with
 * JVM and OS properties into the logged version line. It also provides uncaught-exception
 * handling, look-and-feel selection, and a single-instance check that exits or registers
 * onShutDown as a shutdown hook.
 */
package org.op.tools.app;

import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.swing.UIManager;

import org.op.tools.app.license.BasicLicenseManager;
import org.op.tools.app.undo.UndoRedoStack;
import org.op.tools.logging.Logger;
import org.op.tools.misc.JustOneLock;
import org.op.tools.misc.StringTools;

public abstract class JavaApplication {
    /**
     * Filled by the subclass's initStringMap during construction and read by getString, which
     * returns null for an id that was never put.
     */
    protected HashMap<String, String> stringMap = new HashMap<String, String>();
    public static final String STR_ID_URL_ERROR         =   "urlerror";
    public static final String STR_ID_URL_HOMEPAGE      =   "urlhomepage";
    public static final String STR_ID_URL_CURRENTVERSION=   "urlcurrentversion";
    public static final String STR_ID_URL_FEEDBACK      =   "urlfeedback";
    public static final String STR_ID_URL_CONTACTUS     =   "urlcontactus";
    public static final String STR_ID_URL_LICCHECK      =   "urllicensecheck";
    public static final String STR_ID_URL_TRIALCHECK    =   "urltrialcheck";
    public static final String STR_ID_URL_PURCHASE      =   "urlhomepagepurchase";
    public static final String STR_ID_RES_CSS_BASE      =   "rescssbase";
    public static final String STR_ID_RES_CSS_OS        =   "rescssos";
    public static final String STR_ID_RES_CSS_RES       =   "rescssresolution";
    
    public static final String SETTING_TNSIZE           =   "tns";

    /** instance */
    private static JavaApplication app = null;

    /** provides access to the main instance of this app */
    public static JavaApplication getApp() {
        // Null until the first constructor runs; each later construction replaces it with the
        // newest instance.
        return JavaApplication.app;
    }

    /** shorthand for labels */
    public static String getLabel(String id) {
        // Requires a registered app with a label provider; unlike log, there is no null check
        // here.
        return JavaApplication.getApp().getLabelProvider().getLabel(id);
    }

    /** shorthand for logs */
    public static void log(String line) {
        // Silently drops the line while no app or logger exists, for example during construction
        // before the logger is assigned.
        if (JavaApplication.getApp()!=null && JavaApplication.getApp().getLogger()!=null) {
            JavaApplication.getApp().getLogger().log(line);
        }
    }
    /** shorthand for logs */
    public static void log(Throwable t) {
        if (JavaApplication.getApp()!=null && JavaApplication.getApp().getLogger()!=null) {
            // The stack trace is printed only when a logger exists, so with no app nothing is
            // output at all.
            t.printStackTrace();
            JavaApplication.getApp().getLogger().log(t);
        }
    }
    
    

    /** logger of this app */
    protected Logger logger;
    /** undo/redo stack */
    protected final UndoRedoStack undoRedo = new UndoRedoStack();

    /** registers this instance as the app, loads the properties and logs the version info */
    public JavaApplication () {
        // Registered before any hook runs, so code called from the hooks can already use getApp,
        // log and getLabel. The hooks run before the subclass's own field initializers, so they
        // cannot rely on values those initializers set.
        JavaApplication.app = this;
        logger              = new Logger();
        loadProperties();
        // Logged after loadProperties, followed by two StringTools.BR separators.
        logger.log(getFullVersionInfo() + StringTools.BR+StringTools.BR);
        initMisc();
        initStringMap();      
    }
    protected abstract void initMisc();
    protected abstract void initStringMap();
    protected abstract void loadProperties();
    public String getProductName() {
        // Only the first character of the version is used, so "2.5.1" gives "Name v2". An empty
        // version throws StringIndexOutOfBoundsException.
        return JavaApplication.this.getAppName()+" v"+JavaApplication.this.getAppVersion().substring(0, 1);
    }
    public abstract String getDataBasePath();
    public abstract String getDbFileName();
    public abstract BasicLicenseManager getLicenseManager();
    public abstract String getEdition();
    public abstract int getSettingInt(String key);
    public abstract ILabelProvider getLabelProvider();
    public String getFullVersionInfo() {
        StringBuilder sb = new StringBuilder();
        // The edition is appended directly after the version with no separator, giving for example
        // "Name v2.1X, Java 17 (64bit), Windows 10 10.0".
        sb.append(getAppName()).append(" v").append(getAppVersion()).append(getEdition()).append(", ");
        sb.append("Java ").append(System.getProperty("java.version")).append(" (")
            .append(System.getProperty("sun.arch.data.model")).append("bit), ");
        sb.append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version"));
        return sb.toString();
    }
    public abstract String getAppName();
    public abstract String getAppVersion();
    public abstract URL getAppIconUrl();
    public List<String> getPreviousNames() {
        // Defaults to no names; BasicLicenseManager passes this value to setLicense as
        // excludeNames.
        return null;
    };
    public Logger getLogger() {
        return logger;
    }
    public String getString(String id) {
        return stringMap.get(id);
    }
    public UndoRedoStack getUndoRedo() {
        return undoRedo;
    }
    public abstract void showRunningInstanceError();
    /** sets the platform look and feel or calls setCustomLookAndFeel
     * @param system indicates to set the platform related l&f */
    public void setLookAndFeel(boolean system) {
        // Any exception, including one from setCustomLookAndFeel, is only logged, and the current
        // look and feel stays in place.
        try {
            if(system)
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            else
                setCustomLookAndFeel();
        } catch (Exception e) {
            log("Unable to load native look and feel: " + e.getMessage());
        }
    }
    protected abstract void showUncaughtErrorMessage(Throwable t);

    /** logs the exception, finishes the logger and shows an error message */
    public void handleUncaughtException(Throwable t) {
        JavaApplication.log(t);
        // The logger is finished before the error message is shown to the user.
        JavaApplication.getApp().getLogger().finish();
        showUncaughtErrorMessage(t);
    }
    /** sets the handler as default handler and for the current thread */
    public void initUncaughtExceptionHandler() {
        // The same handler is installed as the default and on the calling thread. A handler set on
        // a thread takes precedence over the default for that thread.
        Thread.UncaughtExceptionHandler uncaughtExceptionHandlerThread = new Thread.UncaughtExceptionHandler() {
            @Override
            public final void uncaughtException(Thread t, Throwable e) {
                JavaApplication.this.handleUncaughtException(e);
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandlerThread);
        Thread.currentThread().setUncaughtExceptionHandler(uncaughtExceptionHandlerThread);
    }
    protected abstract void setCustomLookAndFeel() throws Exception;
    protected abstract void onShutDown();
    /** shows an error and exits if another instance of the app is running,
     * otherwise registers onShutDown as shutdown hook */
    public void checkRunningInstance() {
        // The lock is keyed by getAppName, so applications with different names do not block each
        // other.
        JustOneLock justOneLock = new JustOneLock(getAppName());
        if (justOneLock.isAppActive()) {
            showRunningInstanceError();
            // The exit happens before the hook is registered, so onShutDown never runs for a
            // rejected second instance.
            System.exit(1);
        }
        // The hook runs onShutDown when the JVM terminates, including through System.exit.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public final void run() {
                onShutDown();
            }
        });
    }
}
