package np.app.fixflick.test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.model.JobModel;
import np.app.fixflick.model.SettingsClipboard;
import np.app.fixflick.model.SettingsCopyChoice;

import org.junit.Assert;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.tools.app.undo.UndoRedoStack;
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

/** P4 undo/redo, P5 copy/paste of settings, P6 settings kept across runs, P3 cut sections exported one by one */
public class ModelTest {

	static {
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
	public void testUndoRedoAndPersistence() throws Exception {
		String file = image("undo.png", 160, 120);
		Job job = Job.getJob(file, JobPersistor.getInstance());
		UndoRedoStack undoRedo = FxApp.getApp().getUndoRedo();
		JobParts jp = job.getJobParts();
		jp.jpFisheye.setEnabled(true);
		jp.jpFisheye.setStrength(4.5);
		jp.jpRotate.setAngle(1.12);
		jp.jpRotate.setAngle(1.12);
		jp.jpRotate.setCropRect(new Rectangle4d(0.1, 0.2, 0.3, 0.4));

		undoRedo.undo();
		Assert.assertEquals(1.12, jp.jpRotate.getAngle(), 0);
		Assert.assertNotEquals(0.1, jp.jpRotate.getCropRect().x, 0);
		undoRedo.undo(); // the second equal angle made no step; the silent strength went with the angle
		Assert.assertNotEquals(1.12, jp.jpRotate.getAngle(), 0);
		Assert.assertNotEquals(4.5, jp.jpFisheye.getStrength(), 0);
		Assert.assertTrue(jp.jpFisheye.isEnabled());
		undoRedo.undo();
		Assert.assertFalse(jp.jpFisheye.isEnabled());
		undoRedo.undo(); // nothing was recorded while the job got its defaults
		undoRedo.redo();
		Assert.assertTrue(jp.jpFisheye.isEnabled());
		undoRedo.redo();
		Assert.assertEquals(1.12, jp.jpRotate.getAngle(), 0);
		Assert.assertEquals(4.5, jp.jpFisheye.getStrength(), 0);
		undoRedo.redo();
		Assert.assertEquals(0.4, jp.jpRotate.getCropRect().h, 0);

		// the next run of the program reads the settings back
		Job again = Job.getJob(file, JobPersistor.getInstance());
		Assert.assertTrue(again.getJobParts().jpFisheye.isEnabled());
		Assert.assertEquals(0.3, again.getJobParts().jpRotate.getCropRect().w, 0);
		Assert.assertEquals(OutputSettings.OUT_FORMAT_JPG, again.getOutputSettings().getFormat());
	}

	@Test(timeout = 120000)
	public void testCopyPaste() throws Exception {
		Job video = Job.getJob(VideoJobTest.clip("v1.mp4", "160x90", 10, 1).getAbsolutePath());
		Job video2 = Job.getJob(VideoJobTest.clip("v2.mp4", "160x90", 10, 1).getAbsolutePath());
		Job image = Job.getJob(image("i.jpg", 160, 120));
		video.getJobParts().jpColor.setEnabled(true);
		video.getJobParts().jpColor.setTemp(20);
		video.getJobParts().jpShake.setEnabled(true);
		video.getJobParts().jpShake.setSensitivity(1.9);
		video.getOutputSettings().setFormat(OutputSettings.OUT_FORMAT_AVI);
		video.getOutputSettings().setOutSize(999, 777);
		video.getOutputSettings().setQuality(1);
		video.getOutputSettings().setChangeSpeed(true);
		video.getOutputSettings().setOutSpeed(0.75);
		SettingsClipboard clipboard = SettingsClipboard.getInstance();
		SettingsCopyChoice choice = new SettingsCopyChoice();

		choice.setAll(false);
		clipboard.copySettings(video, choice);
		clipboard.pasteSettings(video2);
		Assert.assertFalse(video2.getJobParts().jpColor.isEnabled());

		choice.setAll(true);
		clipboard.copySettings(video, choice);
		video.getJobParts().jpColor.setTemp(5); // the clipboard holds the settings as copied
		clipboard.pasteSettings(video2);
		Assert.assertEquals(20, video2.getJobParts().jpColor.getTemp());
		Assert.assertEquals(1.9, video2.getJobParts().jpShake.getSensitivity(), 0);
		Assert.assertSame(OutputSettings.OUT_FORMAT_AVI, video2.getOutputSettings().getFormat());
		Assert.assertEquals(561, video2.getOutputSettings().getOutHeight());

		// onto an image: its own aspect, an image format, speed too
		clipboard.pasteSettings(image);
		Assert.assertEquals(749, image.getOutputSettings().getOutHeight());
		Assert.assertEquals("JPG", image.getOutputSettings().getFormat());
		Assert.assertEquals(0.75, image.getOutputSettings().getOutSpeed(), 0);

		// from an image onto a video: no size when not chosen, nothing only videos have
		choice.outSize = false;
		clipboard.copySettings(Job.getJob(image("j.png", 120, 120)), choice);
		clipboard.pasteSettings(video2);
		Assert.assertFalse(video2.getJobParts().jpColor.isEnabled());
		Assert.assertTrue(video2.getJobParts().jpShake.isEnabled());
		Assert.assertEquals(0.75, video2.getOutputSettings().getOutSpeed(), 0);
		Assert.assertEquals(561, video2.getOutputSettings().getOutHeight());
		Assert.assertEquals(85, video2.getOutputSettings().getQuality());
		Assert.assertSame(OutputSettings.OUT_FORMAT_AVI, video2.getOutputSettings().getFormat());
	}

	@Test(timeout = 120000)
	public void testCutSectionsIndividually() throws Exception {
		Job job = Job.getJob(VideoJobTest.clip("cut.mp4", "160x120", 10, 3).getAbsolutePath());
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
		List<JobModel> jobs = JobModel.getJobsMap(Collections.singletonList(model)).get(model);
		Assert.assertEquals(2, jobs.size());
		String out = Files.createTempDirectory("cut").toString();
		int[] expected = { 8, 9 };
		for (int i = 0; i < jobs.size(); i++) {
			Job sectionJob = jobs.get(i).getJob();
			new JobProcessor(out).process(sectionJob);
			Job result = Job.getJob(sectionJob.getOutputSettings().getOutputFile(false));
			Assert.assertEquals(expected[i], result.getFramesCount(), 1);
		}
		Assert.assertEquals(2, new File(out).list().length);
	}
}
