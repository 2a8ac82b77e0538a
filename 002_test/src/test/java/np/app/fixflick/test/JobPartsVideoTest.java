/*
 * Runs whole jobs on two-second clips made by ffmpeg and checks the results through frames decoded
 * back to 160x120 grey. ffmpeg makes each input clip. run passes the job to JobProcessor and reads
 * its output file back. change measures the mean brightness jump or picture shift between
 * neighbouring frames, so input and output can be compared. Single filters and the histogram
 * analyzer are also driven directly through their queues. The settings XML round trip and an
 * export whose ffmpeg cannot start complete the set.
 */
package np.app.fixflick.test;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import np.app.fixflick.FxApp;

import org.junit.Assert;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.numbers.Rectangle4d;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ThreadTools;
import org.op.tools.threading.pipeline.OrderedQueue;
import org.op.tools.threading.pipeline.PipelineProcessor;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.analyzer.FrameAnalyzerHistogram;
import org.op.video.filter.FilterFlickerMultiFramesAsync;
import org.op.video.filter.FilterFlickerMultiFramesSync;
import org.op.video.job.*;
import org.op.video.job.jobparts.JobPart;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.FfMpegDownload;
import org.opencv.core.*;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** Deflicker (and the older frame by frame filter), stabilise, analysis and auto levels, settings XML and a failing export, on tiny clips. */
public class JobPartsVideoTest {

	static {
		// The app and the OpenCV library are set up only if no other test class in this JVM has
		// created the FxApp already.
		if (FxApp.getApp() == null) {
			CvLib.loadLibrary();
			JavaFxApplication.TESTRUN = true;
			new FxApp(false);
		}
	}

	/** runs ffmpeg with the arguments, the last one is the output file in a new temp folder */
	static File ffmpeg(String... args) throws Exception {
		// The last argument names the output file, which goes into a fresh temp folder, so clips
		// from different tests never collide.
		File out = new File(Files.createTempDirectory("jpv").toFile(), args[args.length - 1]);
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error"));
		cmd.addAll(Arrays.asList(args).subList(0, args.length - 1));
		// Every clip is cut to 2 seconds, has no audio and uses yuv420p; at rate=10 that is about
		// 20 frames.
		cmd.addAll(Arrays.asList("-t", "2", "-an", "-pix_fmt", "yuv420p", out.getPath()));
		// A non-zero ffmpeg exit code fails the test here, before any job sees a missing or broken
		// clip.
		Assert.assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return out;
	}

	/** the 160x120 grey frames of a clip */
	static List<Mat> frames(File clip) throws Exception {
		// Any clip is scaled to 160x120 and written to stdout as raw one-byte grey pixels, 19200
		// bytes per frame.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-i", clip.getPath(), "-vf", "scale=160:120", "-f", "rawvideo",
				"-pix_fmt", "gray", "-").start();
		List<Mat> list = new ArrayList<>();
		byte[] buf;
		try (InputStream in = p.getInputStream()) {
			// readNBytes blocks until it has a full frame or the stream ends, so a short or empty
			// last read stops the loop and a partial frame is dropped.
			while ((buf = in.readNBytes(160 * 120)).length == 160 * 120) {
				list.add(new Mat(120, 160, CvType.CV_8U));
				list.get(list.size() - 1).put(0, 0, buf);
			}
		}
		return list;
	}

	/** processes the job and returns the frames of the output */
	static List<Mat> run(Job job) throws Exception {
		// The output goes to a new temp folder, and its path is taken from the job's output
		// settings once processing returns.
		new JobProcessor(Files.createTempDirectory("jpvo").toString()).process(job);
		return frames(new File(job.getOutputSettings().getOutputFile(false)));
	}

	@Test(timeout = 60000)
	public void testDeflicker() throws Exception {
		// 2*mod(n,2)-1 is -1 on even frames and +1 on odd ones, so the brightness swings between
		// -0.04 and +0.04 every frame.
		Job job = Job.getJob(ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-vf",
				"eq=brightness='0.04*(2*mod(n,2)-1)':eval=frame", "flicker.mp4").getPath());
		job.getJobParts().jpFlicker.setEnabled(true);
		// With false, change compares only the frame means, and the deflickered output must keep
		// less than 40% of the input's mean jump.
		Assert.assertTrue(change(run(job), false) < 0.4 * change(frames(new File(job.getFileName())), false));

		// pixels that match the reference exactly count as well as those within the threshold
		Mat ref = new Mat(1, 3, CvType.CV_32FC1, new Scalar(100)), values = ref.clone(), counts = Mat.zeros(1, 3, CvType.CV_32FC1);
		// values becomes 105, 150, 100 against 100 each, giving differences of 5, 50 and 0; with
		// threshold 10 the first and third count, which gives 1, 0, 1.
		values.put(0, 0, 105, 150);
		new FilterFlickerMultiFramesAsync(null).countThreshold(values, ref, 10, counts);
		Assert.assertArrayEquals(new double[] { 1, 0, 1 }, new double[] { counts.get(0, 0)[0], counts.get(0, 1)[0], counts.get(0, 2)[0] }, 0);

		// the older frame by frame filter, flicker switched on (o) and off (-) while filtering, while skipping the first
		// frames of its window, and at the ends: every frame comes out once, in order
		Job on = Job.getJobDummy(), off = Job.getJobDummy();
		on.getJobParts().jpFlicker.setEnabled(true);
		String onOff = "oooooooo--oo--oooooo";
		OrderedQueue in = new OrderedQueue(-1);
		FilterFlickerMultiFramesSync sync = new FilterFlickerMultiFramesSync(in);
		sync.begin();
		// Frame i is flat grey, 100 on even and 120 on odd indices, with flicker on for frames
		// 0-7, off at 8-9, on at 10-11, off at 12-13 and on from 14 to 19.
		for (int i = 0; i < onOff.length(); i++)
			in.addSilent(new Image2Process(i, i, new Mat(120, 160, CvType.CV_8UC3, new Scalar(100 + i % 2 * 20)), onOff.charAt(i) == 'o' ? on : off));
		in.finishedAdding();
		List<Integer> out = new ArrayList<>();
		// A null poll means nothing is ready yet and sleeps 5 ms; the loop ends only at
		// DUMMY_LAST_ELEMENT, bounded by the 60 s timeout.
		for (QueueElement e; (e = sync.getOutQueue().poll()) != QueueElement.DUMMY_LAST_ELEMENT;) {
			if (e != null) out.add(e.getIndex()); else ThreadTools.sleep(5);
		}
		Assert.assertEquals(IntStream.range(0, onOff.length()).boxed().collect(Collectors.toList()), out);
	}

	@Test(timeout = 60000)
	public void testStabiliseAnalysis() throws Exception {
		// a still texture seen by a shaking camera
		Mat tex = new Mat(180, 240, CvType.CV_8UC3, new Scalar(128, 128, 128));
		// Seed 1 makes the 60 filled rectangles the same on every run, giving phase correlation a
		// fixed texture to follow.
		Random r = new Random(1);
		for (int i = 0; i < 60; i++)
			Imgproc.rectangle(tex, new Point(r.nextInt(240), r.nextInt(180)), new Point(r.nextInt(240), r.nextInt(180)),
					new Scalar(r.nextInt(256), r.nextInt(256), r.nextInt(256)), -1);
		File png = new File(Files.createTempDirectory("jpv").toFile(), "tex.png");
		Imgcodecs.imwrite(png.getPath(), tex);
		// The crop's left edge is 40+6 sin(1.7n), from 34 to 46, and its top is 30+5 cos(2.3n),
		// from 25 to 35, so the window stays inside the 240x180 texture (right edge at most 206,
		// bottom at most 155).
		Job job = Job.getJob(ffmpeg("-loop", "1", "-framerate", "10", "-i", png.getPath(), "-vf",
				"crop=160:120:'40+6*sin(n*1.7)':'30+5*cos(n*2.3)'", "shake.mp4").getPath());
		job.getJobParts().jpShake.setEnabled(true);
		// With true, change measures the phase-correlation shift, and stabilising must at least
		// halve the mean jump.
		Assert.assertTrue(change(run(job), true) < 0.5 * change(frames(new File(job.getFileName())), true));

		// the analysis run before: a transform per frame, the histogram of every pixel
		Assert.assertEquals(job.getFramesCount(), job.getAnalysisData().getFrameTransList().size());
		// There is one count for each pixel of every 160x120 frame, e.g. 20 frames give 384000.
		Assert.assertEquals(job.getFramesCount() * 160L * 120L, Arrays.stream(job.getAnalysisData().getHistogramHist()).sum());
		Assert.assertNotNull(job.getAnalysisData().getHistogramMinMax());
		// the histogram analyzer run again counts the new frames only
		FrameAnalyzerHistogram histogram = new FrameAnalyzerHistogram(FrameAnalyzerHistogram.DEFAULT_THRESHOLD, null);
		histogram.pipeline = new PipelineProcessor();
		Job dummy = Job.getJobDummy();
		for (int run = 0; run < 2; run++) {
			histogram.setInQueue(OrderedQueue.createQueue(List.of(new Mat(10, 10, CvType.CV_8U, new Scalar(50)), new Mat(10, 10, CvType.CV_8U, new Scalar(50)))));
			histogram.begin();
			while (!histogram.isInQueueProcessed)
				ThreadTools.sleep(5);
			// its workers end before the next run's begin replaces them
			ExecutorService workers = NpThreadPool.getInstance().getExecutor(FrameAnalyzerHistogram.class.getName(), 2);
			workers.shutdown();
			Assert.assertTrue(workers.awaitTermination(5, TimeUnit.SECONDS));
			histogram.putResults(dummy);
			// Each run feeds two 10x10 frames of value 50, so bin 50 must hold 200 after both
			// runs; it would reach 400 if counts carried over.
			Assert.assertEquals(200, dummy.getAnalysisData().getHistogramHist()[50]);
		}

		// auto levels requested on a low-contrast clip: the analysis' levels become the job's and stretch it
		Job flat = Job.getJob(ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-vf", "eq=contrast=0.4", "flat.mp4").getPath());
		flat.getJobParts().jpColor.setEnabled(true);
		flat.getJobParts().jpColor.setAutoLevelsRequested(true);
		MatOfDouble mean = new MatOfDouble(), before = new MatOfDouble(), after = new MatOfDouble();
		Core.meanStdDev(frames(new File(flat.getFileName())).get(0), mean, before);
		Core.meanStdDev(run(flat).get(0), mean, after);
		Assert.assertTrue(flat.getJobParts().jpColor.isAutoLevels());
		// Only the first frame's standard deviation is compared: e.g. a spread of 20 must grow
		// past 30.
		Assert.assertTrue(after.get(0, 0)[0] > 1.5 * before.get(0, 0)[0]);
	}

	/** mean change between neighbour frames: of the brightness, or the shift of the picture */
	static double change(List<Mat> frames, boolean shift) {
		double sum = 0;
		Mat a = new Mat(), b = new Mat();
		for (int i = 1; i < frames.size(); i++) {
			frames.get(i - 1).convertTo(a, CvType.CV_32F);
			frames.get(i).convertTo(b, CvType.CV_32F);
			// Without shift, the point holds only the difference of the two means in x, so hypot
			// reduces to its absolute value.
			Point p = shift ? Imgproc.phaseCorrelate(a, b) : new Point(Core.mean(a).val[0] - Core.mean(b).val[0], 0);
			sum += Math.hypot(p.x, p.y);
		}
		// This averages over the size-1 neighbour pairs; a single frame gives 0/0, which is NaN
		// and makes the callers' less-than checks fail.
		return sum / (frames.size() - 1);
	}

	@Test(timeout = 60000)
	public void testSettingsXml() throws Exception {
		String clip = ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "xml.mp4").getPath();
		Job job = Job.getJob(clip);
		JobParts jp = job.getJobParts();
		for (JobPart part : jp.jobParts)
			part.setEnabled(true);
		jp.jpColor.setTemp(-20); jp.jpColor.setTint(7); jp.jpColor.setExposure(0.5); jp.jpColor.setSaturation(1.3);
		jp.jpColor.setLevels(0.1, 0.4, 0.9);
		jp.jpFisheye.setCamera(CameraLibrary.getInstance().getCamera("GoPro Hero3+", "m")); jp.jpFisheye.setStrength(0.7);
		jp.jpNoise.setStrength(2);
		jp.jpRotate.setAngle(12); jp.jpRotate.setCropRect(new Rectangle4d(0.1, 0.2, 0.5, 0.6));
		jp.jpShake.setSensitivity(0.3); jp.jpShake.setSmoothNrFrames(0.5); jp.jpShake.setAdaptiveCrop(false);
		jp.jpSharpen.setStrength(2.5);
		jp.jpFlicker.setWindow(5); jp.jpFlicker.setThreshold(20);
		jp.jpEffect.setEffectName("sepia");
		job.setInterlaced(true);
		OutputSettings out = job.getOutputSettings();
		out.setFormat("WMV"); out.setQuality(40); out.setOutSize(80, 60); out.setChangeSpeed(true); out.setOutSpeed(2);
		out.setRemoveAudio(true); out.setCutSectionsExportIndividually(false);
		CutSection section = job.getCutSections().get(0);
		section.setStartFrame(4); section.setEndFrame(15); section.setEnabled(false); section.setOverrideJobParts(true);
		section.getJobParts().jpRotate.setAngle(90);
		String xml = new JobXml().getSettings(job);

		Job copy = Job.getJob(clip);
		new JobXml().parseSettings(copy, xml);
		// Parsing into a fresh job of the same clip and writing again must give identical text, so
		// every value set above must survive the round trip.
		Assert.assertEquals(xml, new JobXml().getSettings(copy));
		// missing or broken values fall back to each setting's own default
		new JobXml().parseSettings(copy, "<job><jpColor enabled=\"true\"><temp>warm</temp></jpColor><jpFlicker enabled=\"true\"/>"
				+ "<output><format>WMV</format></output><sections><section><start>3</start></section></sections></job>");
		JobParts cp = copy.getJobParts();
		CutSection cs = copy.getCutSections().get(0);
		// These values differ from those parsed into copy just before (window 5 to 3, threshold 20
		// to 35, quality 40 to 85, width 80 to the clip's 160, end 15 to the frame count), so
		// parsing replaces the whole state instead of merging; the unreadable temp "warm" also
		// gives 0.
		Assert.assertArrayEquals(new int[] { 0, 0, 3, 35, 85, 160, 3, copy.getFramesCount() },
				new int[] { cp.jpColor.getTemp(), cp.jpColor.getTint(), cp.jpFlicker.getWindow(), cp.jpFlicker.getThreshold(),
						copy.getOutputSettings().getQuality(), copy.getOutputSettings().getOutWidth(), cs.getStartFrame(), cs.getEndFrame() });
	}

	@Test(timeout = 30000)
	public void testExportFailureReported() throws Exception {
		Job job = Job.getJob(ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "fail.mp4").getPath());
		// a broken ffmpeg download that cannot be started (its interpreter is missing) takes the place of ffmpeg
		File broken = new File(FfMpegDownload.getSaveLocation());
		Files.write(broken.toPath(), "#!/missing/interpreter\n".getBytes());
		// The script is marked executable so that starting it reaches the missing interpreter
		// instead of failing on permissions.
		Assert.assertTrue(broken.setExecutable(true));
		List<String> errors = new ArrayList<>();
		try {
			// The download folder serves as the output folder, and the listener keeps only
			// progress reports that carry an error message.
			new JobProcessor(broken.getParent()).process(job, p -> {
				if (p.localizedExceptionMessage != null)
					errors.add(p.localizedExceptionMessage);
			}, null, false);
		} finally {
			// The script is removed even when process throws, so it does not stay at the download
			// location.
			broken.delete();
		}
		// Exactly one error is reported, and its text names the input file.
		Assert.assertEquals(1, errors.size());
		Assert.assertTrue(errors.get(0).contains(job.getFileName()));
	}
}
