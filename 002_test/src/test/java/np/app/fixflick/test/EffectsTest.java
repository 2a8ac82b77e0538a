/*
 * Runs every name from EffectsLibrary through a dummy job's effect filters on a picture with a
 * filled background, a rectangle and a circle. Each result must keep the type and size and differ
 * clearly from the source, while a disabled effect or an unknown name must leave the picture
 * exactly as it was.
 */
package np.app.fixflick.test;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.effects.EffectsLibrary;
import org.op.tools.fx.JavaFxApplication;
import org.op.video.filter.IFilter;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartEffect;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import np.app.fixflick.FxApp;

/** Every registered effect, run as the job's effect filter, changes a drawn picture. */
public class EffectsTest {
	static {
		CvLib.loadLibrary();
		JavaFxApplication.TESTRUN = true;
		if (FxApp.getApp() == null)
			new FxApp(false);
	}

	/** the picture after the job's effect filter */
	private static Mat filtered(Job job, Mat src) {
		// A clone, since the filters change the Mat in place and the source is needed for
		// comparison.
		Mat m = src.clone();
		for (IFilter f : job.getJobParts().jpEffect.getFilters(false))
			f.process(new Image2Process(0, 0, m, job));
		return m;
	}

	@Test
	public void testEveryEffectChangesPicture() {
		Mat src = new Mat(120, 160, CvType.CV_8UC3, new Scalar(40, 90, 160));
		Imgproc.rectangle(src, new Point(20, 20), new Point(90, 80), new Scalar(230, 200, 30), -1);
		Imgproc.circle(src, new Point(120, 70), 30, new Scalar(20, 240, 250), -1);
		Job job = Job.getJobDummy();
		JobPartEffect jp = job.getJobParts().jpEffect;
		List<String> names = new EffectsLibrary().getEffectNames();
		Assert.assertEquals(15, names.size());
		Assert.assertTrue(names.contains("Mono2"));
		// disabled, or an unknown name: the picture stays as it is
		jp.setEffectName("Desert");
		// Before setEnabled(true), a name alone must leave the picture as it was; an L1 norm of 0
		// means identical pixels.
		Assert.assertEquals(0, Core.norm(src, filtered(job, src), Core.NORM_L1), 0);
		jp.setEnabled(true);
		jp.setEffectName("NoSuchEffect");
		Assert.assertEquals(0, Core.norm(src, filtered(job, src), Core.NORM_L1), 0);
		for (String name : names) {
			jp.setEffectName(name);
			Mat m = filtered(job, src);
			Assert.assertEquals(name, CvType.CV_8UC3, m.type());
			Assert.assertEquals(name, src.size(), m.size());
			// The L1 norm divided by the pixel count is the mean summed channel change per pixel;
			// for 160x120, that is 19200 pixels, the norm must be above 57600.
			Assert.assertTrue(name, Core.norm(src, m, Core.NORM_L1) / src.total() > 3);
		}
	}
}
