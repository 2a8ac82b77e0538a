/*
 * Opens ffmpeg-made clips as jobs and checks what the job layer reports: size, frame rate,
 * duration, audio, frame count, thumbnails, extracted audio and a downsized copy. The static block
 * loads OpenCV and builds a headless FxApp only when no earlier test class in the JVM has done so.
 * Each test makes its input through clip() and waits on background work by polling with
 * ThreadTools.sleep.
 */
package np.app.fixflick.test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

import np.app.fixflick.FxApp;

import org.junit.Assert;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.threading.ThreadTools;
import org.op.video.analyzer.PerformanceChecker;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.processor.ffmpeg.VideoDownsizer;
import org.op.video.processor.ffmpeg.VideoThumbnailExtractor;

/** Opening a clip as a job (ffmpeg meta and frame readers), thumbnails, audio extraction and downsize. */
public class VideoJobTest {

	static {
		// A non-null app means another test class already set up the library and app, so both
		// steps are skipped.
		if (FxApp.getApp() == null) {
			CvLib.loadLibrary();
			// Must be set before the FxApp is built, because the JavaFxApplication constructor
			// calls Platform.startup only when TESTRUN is false.
			JavaFxApplication.TESTRUN = true;
			new FxApp(false);
		}
	}

	/** a testsrc clip made by ffmpeg; extra arguments go before the output file */
	static File clip(String name, String size, int fps, int seconds, String... extra) throws Exception {
		// A new temporary directory per call, so repeated names such as clip.mp4 in different
		// tests never overwrite each other.
		File f = new File(Files.createTempDirectory("vjt").toFile(), name);
		// Two lavfi inputs: a testsrc picture of the given size and rate and a sine tone; -t cuts
		// the output, so 10 fps for 2 s gives the 20 frames testOpenVideo expects.
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
				"testsrc=size=" + size + ":rate=" + fps, "-f", "lavfi", "-i", "sine", "-t", "" + seconds, "-pix_fmt", "yuv420p"));
		// The extra arguments come after both inputs and before the path, so they act on the
		// output: -an drops sound, -vn drops picture, -ac 2 makes stereo.
		cmd.addAll(Arrays.asList(extra));
		cmd.add(f.getAbsolutePath());
		// inheritIO puts ffmpeg's errors in the test output, and a nonzero exit fails here instead
		// of handing on a missing file.
		Assert.assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return f;
	}

	@Test
	public void testOpenVideo() throws Exception {
		Job job = Job.getJob(clip("clip.mp4", "160x120", 10, 2, "-ac", "2").getAbsolutePath());
		Assert.assertFalse(job.isImage());
		Assert.assertEquals(160, job.getOriginalSize().width, 0);
		Assert.assertEquals(120, job.getOriginalSize().height, 0);
		Assert.assertEquals(10f, job.getVideoInfo().getVideo().getFrameRate(), 0.01);
		Assert.assertEquals(2000, job.getVideoInfo().getDuration(), 100);
		Assert.assertEquals(2, job.getVideoInfo().getAudio().getChannels());
		Assert.assertEquals(44100, job.getVideoInfo().getAudio().getSamplingRate());
		Assert.assertEquals(200, job.getThumbnail().width());
		Assert.assertEquals(20, job.getFramesCount());

		// no audio in an MP4
		Assert.assertNull(Job.getJob(clip("mute.mp4", "96x64", 10, 1, "-an").getAbsolutePath()).getVideoInfo().getAudio());

		// a file ffmpeg cannot read, and an audio file without video
		File text = File.createTempFile("novideo", ".mp4");
		// Text content behind an .mp4 name, so the job must be refused by what the file holds.
		Files.write(text.toPath(), "no video".getBytes());
		// Only JobCreateException counts as a refusal; any other exception fails the test, and a
		// normal return reaches Assert.fail with the path.
		for (String bad : new String[] { text.getAbsolutePath(), clip("sound.wav", "96x64", 10, 1, "-vn").getAbsolutePath() }) {
			try {
				Job.getJob(bad);
				Assert.fail(bad);
			} catch (JobCreateException e) {
				// expected
			}
		}
	}

	@Test(timeout = 60000)
	public void testThumbnailsAudioDownsize() throws Exception {
		File clip = clip("tools.mp4", "160x120", 10, 2);
		Job job = Job.getJob(clip.getAbsolutePath());

		// thumbnail strip: 250 frames of 164 px width
		VideoThumbnailExtractor.getExtractor().beginExtractThumbnails(job);
		// No own time limit here; the test's 60 s timeout stops a wait that never ends.
		while (job.isThumbnailVideoRequired())
			ThreadTools.sleep(100);
		Assert.assertEquals(164, job.getVideoThumbnail(1990).width());

		// audio as stereo WAV at 12800 Hz
		AtomicReference<File> wav = new AtomicReference<>();
		// The observer goes in before extraction starts so a quick finish is not missed;
		// AtomicReference carries the file across threads.
		job.observersGotAudioFile.add(() -> wav.set(job.getAudioFile()));
		job.startExtractAudioFile();
		while (wav.get() == null)
			ThreadTools.sleep(100);
		AudioFormat format = AudioSystem.getAudioFileFormat(wav.get()).getFormat();
		Assert.assertEquals(2, format.getChannels());
		Assert.assertEquals(12800f, format.getSampleRate(), 0);
		// Frame length over the sample rate is the length in seconds: about 25600 frames / 12800 =
		// 2.0.
		Assert.assertEquals(2.0, AudioSystem.getAudioFileFormat(wav.get()).getFrameLength() / 12800.0, 0.1);

		// downsized copy
		AtomicReference<String> small = new AtomicReference<>();
		// The callback receives the path of the new file, which ends the polling below.
		new VideoDownsizer().beginDownsizeVideo(clip.getAbsolutePath(), 80, 60, small::set);
		while (small.get() == null)
			ThreadTools.sleep(100);
		Job smallJob = Job.getJob(small.get());
		Assert.assertEquals(80, smallJob.getOriginalSize().width, 0);
		Assert.assertEquals(60, smallJob.getOriginalSize().height, 0);
		// The source clip has a sine track, so a null audio here shows the downsized copy leaves
		// sound out.
		Assert.assertNull(smallJob.getVideoInfo().getAudio());
		Assert.assertEquals(2000, smallJob.getVideoInfo().getDuration(), 100);
	}

	/** the preview width the machine manages, between half and all of the maximum */
	@Test
	public void testPerformanceCheck() {
		// The width depends on how fast the machine is, so only the range is checked.
		int width = new PerformanceChecker().getRecVideoSize(800);
		Assert.assertTrue(String.valueOf(width), width >= 400 && width <= 800);
	}
}
