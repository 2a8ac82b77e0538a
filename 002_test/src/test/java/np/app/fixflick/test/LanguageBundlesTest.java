package np.app.fixflick.test;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.junit.Assert;
import org.junit.Test;

/** The label bundles: every label id the code reads, in all five languages. */
public class LanguageBundlesTest {

	/** ids passed to JavaApplication.getLabel in the code */
	private static final String[] IDS = { "cquncomp", "mp2notsup", "csect", "canalyze", "cprocess", "videoprocerror",
			"ctread", "ctwrite", "ctnoise", "lq", "hq", "ctsharpen", "cteffect", "ctflip", "ctdupilcate", "ctresize",
			"ctundistort", "ctrotate", "ctshake", "ctcolor", "ctflicker", "cunkcam", "reccamera", "clicexpired",
			"cinstancerunning", "cplay", "cpause", "csound", "cexport", "cundo", "credo", "ccopysettings", "cpastesettings" };

	/**
	 * These are the five languages that must each have their own bundle file.
	 */
	private static final String[] LANGS = { "de", "en", "fr", "it", "es" };

	/** the bundle file of one language alone, without the default bundle as parent */
	private static ResourceBundle own(String suffix) throws IOException {
		// The leading slash resolves the path from the classpath root.
		try (InputStream in = LanguageBundlesTest.class.getResourceAsStream("/bundles/bundle" + suffix + ".properties")) {
			Assert.assertNotNull("bundle" + suffix + ".properties", in);
			// A PropertyResourceBundle made from one stream has no parent, so keys missing from
			// this file are not filled in from the default.
			return new PropertyResourceBundle(in);
		}
	}

	@Test
	public void testBundles() throws IOException {
		ResourceBundle base = own("");
		for (String id : IDS)
			Assert.assertTrue(id, base.containsKey(id));
		for (String lang : LANGS) {
			Locale locale = new Locale(lang);
			ResourceBundle bundle = ResourceBundle.getBundle("bundles.bundle", locale);
			// If the language's file were missing, getBundle would fall back to another bundle
			// with a different locale.
			Assert.assertEquals(locale, bundle.getLocale());
			// same keys as the default bundle, each one in the language's own file
			Assert.assertEquals(lang, base.keySet(), own("_" + lang).keySet());
			for (String id : IDS)
				Assert.assertFalse(lang + " " + id, bundle.getString(id).trim().isEmpty());
			// the section label becomes part of output file names
			Assert.assertTrue(lang, bundle.getString("csect").matches("[\\p{L} ]+"));
		}
	}
}
