/*
 * Checks that JobPersistor stores a file's settings and reads them back for a new job. Also checks
 * that a video's cut sections are exported as separate jobs, one output file for each enabled
 * section.
 */
package np.app.fixflick.test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.model.JobModel;

import org.junit.Assert;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobProcessor;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

/** Settings kept across runs, cut sections exported one by one */
public class ModelTest {

	static {
		// Unlike the other test classes, this creates an FxApp whenever the class loads, without
		// checking for an existing one.
		CvLib.loadLibrary();
		JavaFxApplication.TESTRUN = true;
		new FxApp(false);
	}

	private static String image(String name, int w, int h) throws Exception {
		File f = new File(Files.createTempDirectory("model").toFile(), name);
		Imgcodecs.imwrite(f.getAbsolutePath(), new Mat(h, w, CvType.CV_8UC3, new Scalar(40, 120, 200)));
		return f.getAbsolutePath();
	}

	@Test
	public void testPersistence() throws Exception {
		String file = image("saved.png", 160, 120);
		Job job = Job.getJob(file, JobPersistor.getInstance());
		JobParts jp = job.getJobParts();
		jp.jpFisheye.setEnabled(true);
		jp.jpRotate.setCropRect(new Rectangle4d(0.1, 0.2, 0.3, 0.4));

		// the next run of the program reads the settings back
		Job again = Job.getJob(file, JobPersistor.getInstance());
		Assert.assertTrue(again.getJobParts().jpFisheye.isEnabled());
		Assert.assertEquals(0.3, again.getJobParts().jpRotate.getCropRect().w, 0);
		// The output format was never set, so JPG is the default for a PNG input.
		Assert.assertEquals(OutputSettings.OUT_FORMAT_JPG, again.getOutputSettings().getFormat());
	}

	@Test(timeout = 120000)
	public void testCutSectionsIndividually() throws Exception {
		Job job = Job.getJob(VideoJobTest.clip("cut.mp4", "160x120", 10, 3).getAbsolutePath());
		// The job's existing sections are removed so that only the three defined here remain.
		job.getCutSections().clear();
		int[][] sections = { { 0, 8 }, { 10, 14 }, { 20, 29 } };
		for (int[] s : sections) {
			CutSection cs = new CutSection(job);
			cs.setStartFrame(s[0]);
			cs.setEndFrame(s[1]);
			job.getCutSections().add(cs);
		}
		job.getCutSections().getList().get(1).setEnabled(false);
		job.getOutputSettings().setCutSectionsExportIndividually(true);
		JobModel model = new JobModel(job);
		// getJobsMap maps the model to one job per section; section 1 is disabled, so only 2 jobs
		// remain.
		List<JobModel> jobs = JobModel.getJobsMap(Collections.singletonList(model)).get(model);
		Assert.assertEquals(2, jobs.size());
		String out = Files.createTempDirectory("cut").toString();
		int[] expected = { 8, 9 };
		for (int i = 0; i < jobs.size(); i++) {
			Job sectionJob = jobs.get(i).getJob();
			new JobProcessor(out).process(sectionJob);
			Job result = Job.getJob(sectionJob.getOutputSettings().getOutputFile(false));
			// The sections 0-8 and 20-29 give 8 and 9 frames, end minus start, within one frame.
			Assert.assertEquals(expected[i], result.getFramesCount(), 1);
		}
		// Exactly one file is written for each enabled section, and nothing else.
		Assert.assertEquals(2, new File(out).list().length);
	}
}
