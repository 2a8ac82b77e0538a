package np.app.fixflick.test;

import java.sql.ResultSet;
import java.util.Locale;

import np.app.fixflick.FxApp;

import org.junit.Assert;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license.ILicenseable;
import org.op.tools.app.license.LicenseCheck;
import org.op.tools.app.license2.KeyChecker;
import org.op.tools.db.DbTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.misc.JustOneLock;

/** P1 the program's start: app object, labels, database, single instance, licence gate */
public class AppTest {

	static {
		Locale.setDefault(Locale.GERMAN);
		CvLib.loadLibrary();
		JavaFxApplication.TESTRUN = true;
		new FxApp(false);
	}

	@Test
	public void testStart() throws Exception {
		// labels of the default language; an id the bundles lack answers itself
		Assert.assertEquals("Stabilisierung", JavaApplication.getLabel("ctshake"));
		Assert.assertEquals("frame=12 error", JavaApplication.getLabel("frame=12 error"));
		Assert.assertEquals("http://localhost:8089/errorreport", FxApp.getApp().getString("urlerror"));

		// the schema exists in the data folder
		ResultSet rs = DbTools.getConnection().createStatement().executeQuery("SELECT count(*) FROM sqlite_master WHERE type='table'");
		Assert.assertEquals(4, rs.getInt(1));

		// a second instance is refused
		Assert.assertFalse(new JustOneLock("FixFlickAppTest").isAppActive());
		Assert.assertTrue(new JustOneLock("FixFlickAppTest").isAppActive());
	}

	@Test
	public void testLicenceGate() {
		// a fresh data folder runs as a demo
		Assert.assertTrue(FxApp.getApp().getLicenseManager().isWorkAllowed("FixFlick"));
		Assert.assertTrue(AppOptionsStore.getInstance().getOption(49) != null);

		// a stored key the licence server does not activate does not help
		AppOptionsStore.getInstance().setOption(5, "user");
		AppOptionsStore.getInstance().setOption(0, new String[] { "NOTAKEY" });
		Assert.assertTrue(FxApp.getApp().getLicenseManager().isWorkAllowed("FixFlick"));

		// offline keys: a serial that matches no built key is no licence
		Assert.assertFalse(new KeyChecker().isValidKey("FixFlick", "NOTAKEY"));
		Assert.assertEquals(ILicenseable.LICENSE_TYPE_DEMO, new LicenseCheck(null)
				.checkLicense(FxApp.getApp().getLicenseManager(), "NOTAKEY", "FixFlick v1", "user").getLicenseType());

		// the trial started long ago: no work
		AppOptionsStore.getInstance().setOption(49, "01.01.2020");
		Assert.assertFalse(FxApp.getApp().getLicenseManager().isWorkAllowed("FixFlick"));
		AppOptionsStore.getInstance().setOption(5, "");
		Assert.assertFalse(FxApp.getApp().getLicenseManager().isWorkAllowed("FixFlick"));
	}
}
