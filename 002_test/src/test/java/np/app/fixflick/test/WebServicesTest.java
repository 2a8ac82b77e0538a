/*
 * Runs the license, trial and camera-download clients against a local HTTP server from
 * stubs.VendorServer, started afresh for each test. setUp reads the port from the app's
 * urllicensecheck setting, so the server listens where that setting points, and serves the
 * per-test files folder, which the camera test fills before downloading. tearDown stops the
 * server; the trial test stops it early to see the offline result.
 */
package np.app.fixflick.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.opencv.CvLib;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.opencv.profile.DownloadedCameras;
import org.op.tools.app.license2.LicenseCheckerWebActivation;
import org.op.tools.app.license2.TrialPeriodChecker;
import org.op.tools.app.license2.TrialPeriodCheckerLocal;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.macid.MacId;

import com.sun.net.httpserver.HttpServer;

import np.app.fixflick.FxApp;
import stubs.VendorServer;

/** The program's web services, against the vendor stand-in started on the port of the settings. */
public class WebServicesTest {
    static {
        // Unlike the other test classes, the library load sits outside the guard and runs whenever
        // this class is initialised.
        CvLib.loadLibrary();
        if (FxApp.getApp() == null) {
            JavaFxApplication.TESTRUN = true;
            new FxApp(false);
        }
    }

    /**
     * A fresh folder for each test, deleted after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private File files;

    @Before
    public void setUp() throws Exception {
        files = tmp.newFolder("files");
        // Only the port of the setting is used; host and path come from the setting itself when
        // the clients connect.
        int port = new URL(FxApp.getApp().getString("urllicensecheck")).getPort();
        server = VendorServer.start(port, files, tmp.newFolder("reports"), "1.0.0", "0.9.0");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void licenceActivationIsRefused() {
        LicenseCheckerWebActivation checker = new LicenseCheckerWebActivation();
        assertFalse(checker.hasLicense("0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF"));
        assertFalse(checker.hasLicense(""));
        // A refused check leaves the count of remaining activations at -1, and option 47 stays
        // false.
        assertEquals(-1, checker.getRemainingActivations());
        assertFalse(AppOptionsStore.getInstance().getOptionBool(47));
    }

    @Test
    public void trialStaysInForce() {
        // local trial: 31 days from the first use, kept on later calls
        Date end = Date.from(LocalDate.now().plusDays(31).atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant());
        // LocalTime.MAX ends the day 31 days ahead in the system zone; Date keeps it to the
        // millisecond, and two new checkers must give that same instant.
        assertEquals(end, new TrialPeriodCheckerLocal().getTrial());
        assertEquals(end, new TrialPeriodCheckerLocal().getTrial());

        // Assume marks the rest skipped, not failed, so the local checks above still count.
        Assume.assumeFalse("no MAC address: the trial runs without the server", new MacId().getMacIds().isEmpty());
        // the trial server refuses: a long expired trial, not extendable
        TrialPeriodChecker checker = new TrialPeriodChecker();
        TrialPeriodChecker.TrialStatus web = checker.getTrialWeb();
        // The server's answer must lie in the past and allow no extension, and extendTrial then
        // gives null.
        assertTrue(web.expire.before(new Date()));
        assertFalse(web.extendable);
        assertNull(checker.extendTrial());

        // no server: the local trial (option 49)
        server.stop(0);
        // With the server stopped, getTrialWeb must return the same expiry as getTrialLocal, which
        // is the end computed above.
        TrialPeriodChecker.TrialStatus local = checker.getTrialWeb();
        assertEquals(end, local.expire);
        assertEquals(checker.getTrialLocal().expire, local.expire);
    }

    @Test
    public void downloadedCameraProfilesJoinTheLibrary() throws Exception {
        // One camera with one lens whose calibrationid names the calibration in the second file;
        // both are needed for a usable profile.
        String cams = "<cameras><camera id=\"Standin Cam\" display=\"Standin Cam\" w=\"4000\" h=\"3000\">"
                + "<lens id=\"w\" display=\"Wide\" coverage=\"0.80\" calibrationid=\"standin_w\"/></camera></cameras>";
        String calibs = "<calibrations><calibration id=\"standin_w\"><w>4000</w><h>3000</h><fx>1800</fx><fy>1800</fy>"
                + "<cx>2000</cx><cy>1500</cy><k1>-0.2</k1><k2>0.05</k2><p1>0</p1><p2>0</p2><k3>0</k3></calibration></calibrations>";
        // Written into the served folder before the download starts, so the server hands out these
        // files.
        Files.writeString(new File(files, "cameras.xml").toPath(), cams);
        Files.writeString(new File(files, "calibrations.xml").toPath(), calibs);
        int before = CameraLibrary.getInstance().getCameras().size();

        new DownloadedCameras().beginDownloadCameras();
        Camera cam = null;
        // The download runs in the background, so the library is polled up to 100 times at 100 ms,
        // about 10 s.
        for (int i = 0; i < 100 && cam == null; i++) {
            Thread.sleep(100);
            // The camera id is Standin Cam, yet the lookup uses lower case and must still find it.
            cam = CameraLibrary.getInstance().getCamera("standin cam", "w");
        }
        assertNotNull("downloaded camera not in the library", cam);
        assertEquals(0.8, cam.getCoverage(), 1e-9);
        // Element (0,0) of the camera matrix is the focal length fx, 1800 in the calibration XML.
        assertEquals(1800, cam.getCalibData().camera.get(0, 0)[0], 1e-6);
        assertEquals(before + 1, CameraLibrary.getInstance().getCameras().size());
        // The downloaded cameras XML is kept unchanged under OPTID_DL_CAMS.
        assertEquals(cams, MiscDataStore.getInstance().getOption(DownloadedCameras.OPTID_DL_CAMS));
    }
}
