/*
 * Drives the main window the way a user would: controls are found by their scene ids, buttons are
 * fired and list items selected. fx runs each step on the FX thread and waits for its result.
 * await polls a condition the same way until it holds, for steps that finish in the background,
 * such as playing and exporting. One test plays a video, shows a photo's thumbnail and exports
 * both. The other copies settings from one image to another and steps through undo and redo.
 */
package np.app.fixflick.test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import np.app.fixflick.FxApp;
import np.app.fixflick.MainWindow;
import np.app.fixflick.db.JobPersistor;

import org.junit.Assert;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

/** Preview, export, undo of pasted settings: through the main window's controls */
public class MainWindowTest {

	static {
		// The app is created only if another test class has not done so already in this JVM.
		if (FxApp.getApp() == null) {
			CvLib.loadLibrary();
			JavaFxApplication.TESTRUN = true;
			new FxApp(false);
		}
		// This starts the JavaFX toolkit, so that Platform.runLater in fx has a thread to post to.
		Platform.startup(() -> {});
	}

	/** runs c on the FX thread and returns its result */
	private static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		// This waits at most 20 s; a TimeoutException, or an ExecutionException wrapping what c
		// threw, fails the test.
		return task.get(20, TimeUnit.SECONDS);
	}

	/** waits until the condition holds on the FX thread */
	private static void await(String what, Callable<Boolean> c) throws Exception {
		// The condition is checked first, then the deadline, then 50 ms of sleep, so a true
		// condition returns at once and a false one fails with what after 30 s.
		for (long end = System.currentTimeMillis() + 30000; !fx(c); ThreadTools.sleep(50))
			Assert.assertTrue(what, System.currentTimeMillis() < end);
	}

	/** the window's control of that id; on the FX thread */
	@SuppressWarnings("unchecked")
	private static <T extends Node> T find(MainWindow w, String id) {
		// lookup gives null when no node has that id, and the cast is unchecked, so a wrong T
		// fails only where the result is used.
		return (T) w.getScene().lookup("#" + id);
	}

	private static void fire(MainWindow w, String id) throws Exception {
		fx(() -> { MainWindowTest.<Button>find(w, id).fire(); return null; });
	}

	private static void select(MainWindow w, int index) throws Exception {
		fx(() -> { MainWindowTest.<ListView<?>>find(w, "jobs").getSelectionModel().select(index); return null; });
	}

	private static Image shown(MainWindow w) throws Exception {
		return fx(() -> MainWindowTest.<ImageView>find(w, "image").getImage());
	}

	private static String image(File dir, String name, int w, int h) {
		File f = new File(dir, name);
		Imgcodecs.imwrite(f.getAbsolutePath(), new Mat(h, w, CvType.CV_8UC3, new Scalar(40, 120, 200)));
		return f.getAbsolutePath();
	}

	@Test(timeout = 120000)
	public void testPlayAndExport() throws Exception {
		File clip = VideoJobTest.clip("play.mp4", "160x120", 10, 2);
		Job video = Job.getJob(clip.getAbsolutePath(), JobPersistor.getInstance());
		Job photo = Job.getJob(image(Files.createTempDirectory("mwt").toFile(), "photo.png", 90, 60), JobPersistor.getInstance());
		MainWindow w = fx(() -> MainWindow.open(Arrays.asList(video, photo)));

		// the first frame of the video, then playing moves the slider on
		Slider slider = fx(() -> find(w, "slider"));
		await("first frame", () -> MainWindowTest.<ImageView>find(w, "image").getImage() != null);
		Assert.assertEquals(160, shown(w).getWidth(), 0);
		// 19 is the last frame index of the 20-frame clip that the export check below also
		// expects.
		Assert.assertEquals(19, fx(() -> slider.getMax()), 0);
		fire(w, "play");
		// The slider was fetched on the FX thread, and its value is read there too; passing frame
		// 5 shows that playback is advancing.
		await("playing", () -> slider.getValue() >= 5);

		// choosing the image shows its filtered thumbnail
		select(w, 1);
		Image thumb = shown(w);
		// The image shown must have the filtered thumbnail's exact size, not the photo's 90x60.
		Assert.assertEquals(photo.getThumbnailFiltered().width(), thumb.getWidth(), 0);
		Assert.assertEquals(photo.getThumbnailFiltered().height(), thumb.getHeight(), 0);

		// export writes each job's output next to its input
		fire(w, "export");
		// Export counts as finished only when its button is enabled again and the progress bar is
		// full.
		await("export", () -> !find(w, "export").isDisabled() && MainWindowTest.<ProgressBar>find(w, "progress").getProgress() == 1);
		for (Job job : new Job[] { video, photo }) {
			File in = new File(job.getFileName());
			// Everything in the input's folder except the input counts as output, and there must
			// be exactly one such file.
			File[] outs = in.getParentFile().listFiles(f -> !f.equals(in));
			Assert.assertEquals(1, outs.length);
			File out = outs[0];
			// An image gives 1 frame and the video 20, with a tolerance of one frame.
			Assert.assertEquals(job.isImage() ? 1 : 20, Job.getJob(out.getAbsolutePath()).getFramesCount(), 1);
		}
	}

	@Test(timeout = 60000)
	public void testPasteUndoRedo() throws Exception {
		File dir = Files.createTempDirectory("mwt").toFile();
		Job a = Job.getJob(image(dir, "a.png", 80, 60)); // its changes make no undo steps
		Job b = Job.getJob(image(dir, "b.png", 80, 60), JobPersistor.getInstance());
		a.getJobParts().jpColor.setEnabled(true);
		a.getJobParts().jpColor.setTemp(20);
		MainWindow w = fx(() -> MainWindow.open(Arrays.asList(a, b)));
		// The paste below shows that copy takes a's settings, made before the window opened.
		fire(w, "copy");
		select(w, 1);
		Image before = shown(w);

		fire(w, "paste");
		Assert.assertEquals(20, b.getJobParts().jpColor.getTemp());
		// assertNotSame requires only a new Image object, not different pixels.
		Assert.assertNotSame(before, shown(w));
		for (String step : new String[] { "undo", "redo", "undo" }) { // ends with the app's undo stack empty again
			fire(w, step);
			// Undo restores b's disabled colour part with temp 0, and redo applies enabled and 20
			// again.
			Assert.assertEquals(step, step.equals("redo"), b.getJobParts().jpColor.isEnabled());
			Assert.assertEquals(step, step.equals("redo") ? 20 : 0, b.getJobParts().jpColor.getTemp());
		}
		// Pasting and undoing must leave the source job a untouched.
		Assert.assertEquals(20, a.getJobParts().jpColor.getTemp());
	}
}
