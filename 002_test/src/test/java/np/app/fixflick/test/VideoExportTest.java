package np.app.fixflick.test;

import java.io.File;
import java.nio.file.Files;

import np.app.fixflick.FxApp;

import org.junit.Assert;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.tools.fx.JavaFxApplication;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobProcessor;
import org.op.video.job.OutputSettings;
import org.opencv.core.Core;
import org.opencv.core.Mat;

/** Formats and quality, speed, joined cut sections: exports through the ffmpeg reader and writer. */
public class VideoExportTest {

	static {
		if (FxApp.getApp() == null) {
			CvLib.loadLibrary();
			JavaFxApplication.TESTRUN = true;
			new FxApp(false);
		}
	}

	/** exports the job and opens the output as a job */
	private static Job export(Job job) throws Exception {
		String out = Files.createTempDirectory("vet").toString();
		// The output is written into a fresh temporary directory.
		new JobProcessor(out).process(job);
		File file = new File(job.getOutputSettings().getOutputFile(false));
		// An empty or missing output fails here, naming the file.
		Assert.assertTrue(file.getName(), file.length() > 0);
		return Job.getJob(file.getAbsolutePath());
	}

	/** video frames decoded by ffprobe */
	private static int frames(Job job) throws Exception {
		// Counts the decoded frames of the first video stream; csv=p=0 prints the bare number.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0", "-show_entries",
				"stream=nb_read_frames", "-of", "csv=p=0", job.getFileName()).start();
		// Reading to the end waits for ffprobe to close its output; an empty answer throws
		// NumberFormatException.
		return Integer.parseInt(new String(p.getInputStream().readAllBytes()).trim());
	}

	private static Job job(File clip, String format, int quality) throws Exception {
		Job job = Job.getJob(clip.getAbsolutePath());
		job.getOutputSettings().setFormat(format);
		job.getOutputSettings().setQuality(quality);
		return job;
	}

	@Test(timeout = 120000)
	public void testFormatsAndQuality() throws Exception {
		// 162 px: BMP rows of the frame pipe are padded
		File clip = VideoJobTest.clip("clip.mp4", "162x120", 10, 2, "-ac", "2");
		// 10 fps for 2 s: every format must keep 20 frames, the size and both audio channels.
		Mat in = JobPartsVideoTest.frames(clip).get(0);
		for (String format : OutputSettings.OUT_FORMATS_VID) {
			Job out = export(job(clip, format, 85));
			Assert.assertEquals(format, 162, out.getOriginalSize().width, 0);
			Assert.assertEquals(format, 120, out.getOriginalSize().height, 0);
			Assert.assertEquals(format, 10f, out.getVideoInfo().getVideo().getFrameRate(), 0.1);
			Assert.assertEquals(format, 20, frames(out));
			Assert.assertEquals(format, 2, out.getVideoInfo().getAudio().getChannels());
			// the levels as they were: full-range frames stored as limited range differ by about 7
			Mat first = JobPartsVideoTest.frames(new File(out.getFileName())).get(0);
			// NORM_L1 over total() is the summed absolute difference of B, G and R per pixel. A
			// level shift of 7 in each channel gives about 21, well above 4.
			Assert.assertTrue(format, Core.norm(in, first, Core.NORM_L1) / first.total() < 4);
		}
		// the bitrate follows the quality
		long low = new File(export(job(clip, OutputSettings.OUT_FORMAT_MP4, 10)).getFileName()).length();
		long high = new File(export(job(clip, OutputSettings.OUT_FORMAT_MP4, 100)).getFileName()).length();
		Assert.assertTrue(low + " < " + high, low < high);
	}

	@Test(timeout = 60000)
	public void testSpeedAndCutSections() throws Exception {
		File clip = VideoJobTest.clip("clip.mp4", "160x120", 10, 3);

		// twice the speed: twice the fps, half the duration, all frames
		Job fast = job(clip, OutputSettings.OUT_FORMAT_MP4, 85);
		// 30 frames at 10 fps played twice as fast give 20 fps and 1.5 s.
		fast.getOutputSettings().setOutSpeed(2.0);
		fast.getOutputSettings().setChangeSpeed(true);
		Job out = export(fast);
		Assert.assertEquals(20f, out.getVideoInfo().getVideo().getFrameRate(), 0.1);
		Assert.assertEquals(1500, out.getVideoInfo().getDuration(), 100);
		Assert.assertEquals(30, frames(out));

		// two sections joined: frames 0-10 and 18-30; 12-17 is too short and left out, picture and sound
		Job cut = job(clip, OutputSettings.OUT_FORMAT_MP4, 85);
		// Removes the sections the job starts with, so only the three below count.
		cut.getCutSections().clear();
		int[][] bounds = { { 0, 10 }, { 12, 17 }, { 18, 30 } };
		for (int[] b : bounds) {
			CutSection cs = new CutSection(cut);
			cs.setStartFrame(b[0]);
			cs.setEndFrame(b[1]);
			cut.getCutSections().add(cs);
		}
		// One joined file, so ffprobe counts both kept sections together.
		cut.getOutputSettings().setCutSectionsExportIndividually(false);
		out = export(cut);
		// 10 frames from the first section and 12 from the last make 22 frames, 2.2 s at 10 fps.
		Assert.assertEquals(22, frames(out));
		Assert.assertEquals(2200, out.getVideoInfo().getDuration(), 150);
	}
}
