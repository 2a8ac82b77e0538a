/*
 * Starts FixFlick and supplies the settings, data, label and shutdown hooks that the
 * JavaFxApplication base class calls. main loads the OpenCV library and builds the application. If
 * the license manager refuses work, it exits with code 1. Otherwise it starts the camera download
 * and an asynchronous version check. Command-line arguments become jobs, an XML argument supplies
 * settings for all of them, and the main window opens on the JavaFX thread. On shutdown the log is
 * finished and thread pools and processes are stopped.
 */
package np.app.fixflick;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.Alert.AlertType;

import np.app.fixflick.db.JobPersistor;

import org.op.opencv.CvLib;
import org.op.opencv.profile.DownloadedCameras;
import org.op.tools.app.ILabelProvider;
import org.op.tools.application.OsTools;
import org.op.tools.db.DbTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.misc.ResourceLoader;
import org.op.tools.misc.VersionCheck;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ProcessTools;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobXml;

/** FixFlick: fixes videos and photos */
public class FxApp extends JavaFxApplication {
    public static final String SETTINGS = "/np/app/fixflick/fixflick.properties";
    public static final String SCHEMA = "/np/app/fixflick/schema.sql";

    /* set from the super constructor: no initialisers */
    private Properties settings;
    private String dataPath;
    private ResourceBundle bundle;
    private FxLicenseManager licenseManager;

    /** @param gui the program's own start: errors are shown to the user */
    public FxApp(boolean gui) {
        super();
        // Only the program's own start installs the uncaught exception handler; other callers,
        // tests for example, pass false.
        if (gui) {
            initUncaughtExceptionHandler();
        }
    }

    public static FxApp getApp() {
        return (FxApp) JavaFxApplication.getApp();
    }

    /** starts FixFlick on the media files given, and an optional settings XML applied to each */
    public static void main(String[] args) {
        CvLib.loadLibrary();
        FxApp app = new FxApp(true);
        app.checkRunningInstance();
        if (!app.getLicenseManager().isWorkAllowed(app.getAppName())) {
            // The message is shown before exiting, and exit code 1 marks the failure.
            app.showMessage(AlertType.ERROR, getLabel("clicexpired"));
            System.exit(1);
        }
        new DownloadedCameras().beginDownloadCameras();
        VersionCheck versionCheck = new VersionCheck();
        versionCheck.stateCheckedObservers.add((versionUrl, state, message) -> log("version check " + versionUrl + ": " + state + " " + message));
        // The URL is the configured current-version address plus ?v= and the version, the form
        // VersionCheck echoes back to its observer.
        versionCheck.beginCheckVersion(app.getString(STR_ID_URL_CURRENTVERSION) + "?v=" + app.getAppVersion(), app.getAppVersion());
        String settingsXml = null;
        List<Job> jobs = new ArrayList<>();
        for (String arg : args) {
            // Any argument ending in .xml, in any case, is read as settings; with several, the
            // last readable one wins, and a read failure is logged and the argument skipped.
            if (arg.toLowerCase().endsWith(".xml")) {
                try {
                    settingsXml = new String(Files.readAllBytes(new File(arg).toPath()), "UTF-8");
                } catch (IOException e) {
                    log(e);
                }
                continue;
            }
            // Every other argument becomes a job; one that cannot be created is logged and left
            // out.
            try {
                jobs.add(Job.getJob(arg, JobPersistor.getInstance()));
            } catch (JobCreateException e) {
                log(e);
            }
        }
        // Settings are applied after all arguments are read, so an XML given anywhere applies to
        // every job, before or after it in the list.
        for (Job job : jobs) {
            if (settingsXml != null) {
                new JobXml().parseSettings(job, settingsXml);
                JobPersistor.getInstance().saveSettings(job, true);
            }
        }
        // Runs on the JavaFX application thread; the job list may be empty.
        Platform.runLater(() -> MainWindow.open(jobs));
    }

    @Override
    protected void loadProperties() {
        settings = new Properties();
        try (InputStream in = FxApp.class.getResourceAsStream(SETTINGS)) {
            settings.load(in);
        } catch (IOException e) {
            log(e);
        }
    }

    /** the data folder (a temporary one for tests), the database and its schema, the labels */
    @Override
    protected void initMisc() {
        try {
            // Test runs get a fresh temporary folder each time; otherwise the data lives in
            // .fixflick under the user folder.
            dataPath = TESTRUN ? Files.createTempDirectory("fixflick").toString()
                    : OsTools.getUserDir() + File.separator + ".fixflick";
            // mkdirs also creates missing parents; its result is not checked, and when the folder
            // already exists nothing changes.
            new File(dataPath).mkdirs();
            DbTools.setDbFilePath(getDataBasePath());
            try (Statement st = DbTools.getConnection().createStatement()) {
                // The schema is split on every semicolon, so a statement must not contain one
                // itself; empty pieces, such as after the last semicolon, are skipped.
                for (String sql : ResourceLoader.getString(FxApp.class.getResourceAsStream(SCHEMA)).split(";")) {
                    if (sql.trim().length() > 0) {
                        st.executeUpdate(sql);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, SQL included, is only logged, and the bundle below is still
            // loaded.
            log(e);
        }
        bundle = ResourceBundle.getBundle("bundles.bundle");
    }

    /** every setting is a string id */
    @Override
    protected void initStringMap() {
        for (String key : settings.stringPropertyNames()) {
            // Every property, whatever its key, becomes a string id with its value.
            stringMap.put(key, settings.getProperty(key));
        }
    }

    @Override
    public String getDataBasePath() {
        return dataPath + File.separator + getDbFileName();
    }

    @Override
    public String getDbFileName() {
        return "fixflick.db";
    }

    @Override
    public FxLicenseManager getLicenseManager() {
        // Created on first use and reused afterwards.
        if (licenseManager == null) {
            licenseManager = new FxLicenseManager();
        }
        return licenseManager;
    }

    @Override
    public String getEdition() {
        return "";
    }

    @Override
    public int getSettingInt(String key) {
        // A missing key gives 0; a value that is not an integer throws NumberFormatException.
        return Integer.parseInt(settings.getProperty(key, "0"));
    }

    /** labels from the bundle; an id it lacks answers with the id itself */
    @Override
    public ILabelProvider getLabelProvider() {
        return id -> {
            try {
                return bundle.getString(id);
            } catch (MissingResourceException | NullPointerException e) {
                return id;
            }
        };
    }

    @Override
    public String getAppName() {
        return "FixFlick";
    }

    @Override
    public String getAppVersion() {
        return "1.0.0";
    }

    @Override
    public URL getAppIconUrl() {
        return null;
    }

    /** finishes the log and stops the thread pools and ffmpeg processes */
    @Override
    protected void onShutDown() {
        // The log is finished first, before the pools, semaphores and processes are stopped, and
        // the shared pool is stopped last with shutdownNow.
        getLogger().finish();
        ThreadTools.terminate();
        SemaphoreTools.terminate();
        ProcessTools.terminate();
        NpThreadPool.getInstance().shutdownNow();
    }
}
