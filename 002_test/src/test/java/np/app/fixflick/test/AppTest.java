package np.app.fixflick.test;

import java.io.File;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.stage.Window;

import np.app.fixflick.FxApp;
import np.app.fixflick.MainWindow;
import np.app.fixflick.db.JobPersistor;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license.ILicenseable;
import org.op.tools.app.license.LicenseCheck;
import org.op.tools.app.license2.KeyChecker;
import org.op.tools.db.DbTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

/** The program's start through main as a user's: app object, labels, database, main window, licence gate; settings given at start */
public class AppTest {
	private static File clip;

	@BeforeClass
	public static void start() throws Exception {
		// German labels are expected below, for example for ctshake.
		Locale.setDefault(Locale.GERMAN);
		// A fresh home gives a new data folder, a new database and a new trial on every run.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		CvLib.loadLibrary();
		File dir = Files.createTempDirectory("media").toFile();
		clip = new File(dir, "clip.mp4");
		// Needs ffmpeg on the path. One second of test pattern at 10 fps gives 10 frames of
		// 160x120.
		Assert.assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
				"-t", "1", "-pix_fmt", "yuv420p", clip.getPath()).inheritIO().start().waitFor());
		File photo = new File(dir, "photo.png");
		Imgcodecs.imwrite(photo.getPath(), new Mat(60, 90, CvType.CV_8UC3, new Scalar(40, 120, 200)));
		File xml = new File(dir, "settings.xml"); // the README's example
		Files.write(xml.toPath(), ("<job><jpFlipH enabled=\"true\"></jpFlipH><jpColor enabled=\"true\"><exposure>1</exposure>"
				+ "<levelsMid>0.5</levelsMid><levelsHigh>1</levelsHigh></jpColor></job>").getBytes("UTF-8"));
		// The settings file is passed alongside the clip and the photo and is not listed as a job.
		FxApp.main(new String[] { clip.getPath(), photo.getPath(), xml.getPath() });
	}

	@Test(timeout = 60000)
	public void testStart() throws Exception {
		// the main window lists both files
		FutureTask<Integer> listed = new FutureTask<>(() -> ((ListView<?>) Window.getWindows()
				.filtered(w -> w instanceof MainWindow).get(0).getScene().lookup("#jobs")).getItems().size());
		// Windows and their controls may only be read on the JavaFX thread. The FutureTask carries
		// the result back.
		Platform.runLater(listed);
		Assert.assertEquals(2, (int) listed.get(30, TimeUnit.SECONDS));

		// labels of the default language; an id the bundles lack answers itself
		Assert.assertEquals("Stabilisierung", JavaApplication.getLabel("ctshake"));
		// An id that is not in the bundles returns the id itself.
		Assert.assertEquals("frame=12 error", JavaApplication.getLabel("frame=12 error"));

		// the schema exists in the data folder in the user's home
		Assert.assertTrue(new File(System.getProperty("user.home"), ".fixflick/fixflick.db").isFile());
		ResultSet rs = DbTools.getConnection().createStatement().executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table'");
		Assert.assertEquals(4, rs.getInt(1));

		// the settings XML given at start is kept for the next start
		JobParts parts = Job.getJob(clip.getPath(), JobPersistor.getInstance()).getJobParts();
		Assert.assertTrue(parts.jpFlipH.isEnabled());
		Assert.assertEquals(1, parts.jpColor.getExposure(), 0);
		Assert.assertFalse(parts.jpColor.hasLevelsAdjustment());
	}

	@Test
	public void testLicenceGate() {
		// a fresh data folder runs as a demo
		Assert.assertTrue(FxApp.getApp().getLicenseManager().isWorkAllowed("FixFlick"));
		// The first check stores option 49, which later steps overwrite.
		Assert.assertTrue(AppOptionsStore.getInstance().getOption(49) != null);

		// a stored key the licence server does not activate does not help
		AppOptionsStore.getInstance().setOption(5, "user");
		AppOptionsStore.getInstance().setOption(0, new String[] { "NOTAKEY" });
		Assert.assertTrue(FxApp.getApp().getLicenseManager().isWorkAllowed("FixFlick"));

		// offline keys: a serial that matches no built key is no licence
		Assert.assertFalse(new KeyChecker().isValidKey("FixFlick", "NOTAKEY"));
		// With the trial still running, an unknown serial yields a demo, not a refusal.
		Assert.assertEquals(ILicenseable.LICENSE_TYPE_DEMO, new LicenseCheck(null)
				.checkLicense(FxApp.getApp().getLicenseManager(), "NOTAKEY", "FixFlick v1", "user").getLicenseType());

		// the trial started long ago: no work
		AppOptionsStore.getInstance().setOption(49, "01.01.2020");
		Assert.assertFalse(FxApp.getApp().getLicenseManager().isWorkAllowed("FixFlick"));
		AppOptionsStore.getInstance().setOption(5, "");
		// The gate still refuses with option 5 emptied.
		Assert.assertFalse(FxApp.getApp().getLicenseManager().isWorkAllowed("FixFlick"));
	}
}
