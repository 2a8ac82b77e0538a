package np.app.fixflick.test;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;

import np.app.fixflick.FxApp;

import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.junit.Assert;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.tools.fx.JavaFxApplication;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobProcessor;
import org.op.video.job.jobparts.JobParts;
import org.op.video.meta.ExifReader;
import org.opencv.core.*;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** Resize, denoise (CPU), rotate, undistort, colour, sharpen, flip, EXIF, on images. */
public class JobPartsImageTest {

	static {
		// FxApp is made once per JVM, and another test class may already have made it.
		if (FxApp.getApp() == null) {
			CvLib.loadLibrary();
			JavaFxApplication.TESTRUN = true;
			new FxApp(false);
		}
	}

	/** a PNG-writing job for the picture, saved in a new temp folder */
	static Job job(Mat picture, String name) throws Exception {
		// Each call gets its own temp folder, so pictures and outputs of different calls never
		// share a folder.
		File f = new File(Files.createTempDirectory("jpi").toFile(), name);
		Assert.assertTrue(Imgcodecs.imwrite(f.getPath(), picture));
		Job job = Job.getJob(f.getPath());
		job.getOutputSettings().setFormat("PNG");
		return job;
	}

	/** processes the job into a new folder and reads the output */
	static Mat run(Job job) throws Exception {
		new JobProcessor(Files.createTempDirectory("jpo").toString()).process(job);
		return Imgcodecs.imread(job.getOutputSettings().getOutputFile(false));
	}

	/**
	 * Only channel 0 (blue, in OpenCV's BGR order) of the mean absolute difference is returned.
	 */
	static double diff(Mat a, Mat b) {
		Mat d = new Mat();
		Core.absdiff(a, b, d);
		return Core.mean(d).val[0];
	}

	@Test
	public void testFlipRotateResize() throws Exception {
		// quadrants: red, blue / green, white
		Mat pic = new Mat(120, 160, CvType.CV_8UC3, new Scalar(0, 0, 255));
		// The submat arguments are rowStart, rowEnd, colStart, colEnd. In BGR, Scalar(255, 0, 0)
		// is blue, so this fills the top right.
		pic.submat(0, 60, 80, 160).setTo(new Scalar(255, 0, 0));
		pic.submat(60, 120, 0, 80).setTo(new Scalar(0, 255, 0));
		pic.submat(60, 120, 80, 160).setTo(new Scalar(255, 255, 255));
		Job job = job(pic, "quad.png");
		JobParts jp = job.getJobParts();
		// With no part enabled, the lossless PNG output must equal the input in every pixel.
		Assert.assertEquals(0, diff(pic, run(job)), 0);
		jp.jpFlipH.setEnabled(true);
		// A horizontal flip brings the blue top right quadrant to (10, 10).
		Assert.assertArrayEquals(new double[] { 255, 0, 0 }, run(job).get(10, 10), 0);
		Assert.assertArrayEquals(new double[] { 255, 0, 0 }, job.getThumbnailFiltered().get(10, 10), 0);
		Assert.assertNull(Job.getJobDummy().getThumbnailFiltered());
		jp.jpFlipH.setEnabled(false);
		jp.jpFlipV.setEnabled(true);
		// A vertical flip brings the green bottom left quadrant to (10, 10).
		Assert.assertArrayEquals(new double[] { 0, 255, 0 }, run(job).get(10, 10), 0);
		jp.jpFlipV.setEnabled(false);
		// 90 degrees clockwise: sides swapped, green comes top left
		jp.jpRotate.setEnabled(true);
		jp.jpRotate.setAngle(90);
		Mat out = run(job);
		// OpenCV's Size is width by height, so the picture is now 120 wide and 160 high.
		Assert.assertEquals(new Size(120, 160), out.size());
		Assert.assertArrayEquals(new double[] { 0, 255, 0 }, out.get(10, 10), 0);
		// free angle: the largest 4:3 rectangle inside the turned picture, no black corner
		jp.jpRotate.setAngle(10);
		out = run(job);
		// The height limits the 4:3 rectangle at 10 degrees: k × (4 sin 10° + 3 cos 10°) = k ×
		// 3.649 = 120 gives k ≈ 32.9. That is 4k ≈ 131.5 by 3k ≈ 98.7, within 2 pixels.
		Assert.assertEquals(131.5, out.width(), 2);
		Assert.assertEquals(98.7, out.height(), 2);
		Imgproc.cvtColor(out, out, Imgproc.COLOR_BGR2GRAY);
		// A 2 pixel margin allows for interpolated edges. Any black corner inside it would bring
		// the grey minimum down to 20 or below.
		Assert.assertTrue(Core.minMaxLoc(out.submat(2, out.height() - 2, 2, out.width() - 2)).minVal > 20);
		jp.jpRotate.setEnabled(false);
		// resize keeps the aspect
		job.getOutputSettings().setOutSize(100, 100);
		// A 100 × 100 box with a 4:3 source gives 100 × 75.
		Assert.assertEquals(new Size(100, 75), run(job).size());
	}

	@Test
	public void testUnreadable() throws Exception {
		// too thin for a thumbnail, read as image and as video
		JobCreateException e = Assert.assertThrows(JobCreateException.class,
				() -> job(new Mat(1, 1000, CvType.CV_8UC3, new Scalar(9, 9, 9)), "line.png"));
		// The message must name the file that could not be read.
		Assert.assertTrue(e.getMessage().endsWith("line.png"));
	}

	@Test
	public void testColourSharpenDenoise() throws Exception {
		// a soft edge, a black and a white stripe, grey noise
		Mat clean = new Mat(120, 160, CvType.CV_8UC3, new Scalar(60, 90, 120));
		clean.submat(0, 120, 80, 160).setTo(new Scalar(150, 170, 190));
		clean.submat(0, 4, 0, 160).setTo(new Scalar(0, 0, 0));
		clean.submat(116, 120, 0, 160).setTo(new Scalar(255, 255, 255));
		// The blur softens the edge, so sharpening has a step to steepen.
		Imgproc.GaussianBlur(clean, clean, new Size(9, 9), 3);
		// The noise is kept as signed 16 bit so negative values survive the addition. The final
		// convertTo to 8 bit then saturates to 0..255.
		Mat noisy = new Mat(), noise = new Mat(clean.size(), CvType.CV_16S);
		Core.randn(noise, 0, 8);
		// The same noise in all three channels makes it grey noise.
		Core.merge(Arrays.asList(noise, noise, noise), noise);
		clean.convertTo(noisy, CvType.CV_16SC3);
		Core.add(noisy, noise, noisy);
		noisy.convertTo(noisy, CvType.CV_8UC3);
		Job job = job(noisy, "noisy.png");
		JobParts jp = job.getJobParts();
		jp.jpNoise.setDenoiseDevice("cpu");
		jp.jpNoise.setEnabled(true);
		// The denoised picture must be at least 30% closer to the clean one than the noisy input
		// is.
		Assert.assertTrue(diff(run(job), clean) < 0.7 * diff(noisy, clean));
		jp.jpNoise.setEnabled(false);
		// sharpen: the steepest step across the edge gets steeper
		Job sharp = job(clean, "soft.png");
		sharp.getJobParts().jpSharpen.setEnabled(true);
		Mat dx = new Mat(), dxSharp = new Mat();
		Imgproc.Sobel(clean, dx, CvType.CV_32F, 1, 0);
		Imgproc.Sobel(run(sharp), dxSharp, CvType.CV_32F, 1, 0);
		// reshape(1) makes the three-channel gradients a single-channel Mat, which minMaxLoc
		// requires.
		Assert.assertTrue(Core.minMaxLoc(dxSharp.reshape(1)).maxVal > 1.1 * Core.minMaxLoc(dx.reshape(1)).maxVal);

		// Denoise is disabled again, so only the colour part acts on the picture.
		jp.jpColor.setEnabled(true);
		jp.jpColor.setExposure(1);
		Assert.assertTrue(Core.mean(run(job)).val[0] > Core.mean(noisy).val[0] + 10);
		jp.jpColor.setExposure(0);
		jp.jpColor.setSaturation(0);
		Scalar grey = Core.mean(run(job));
		// With saturation 0, the blue and red channel means must match within 1.
		Assert.assertEquals(grey.val[0], grey.val[2], 1);
	}

	/** a copy of the JPEG with the ASCII EXIF tags given as tag, value, tag, value... */
	static File withExif(File jpg, String name, Object... tagsAndValues) throws Exception {
		File out = new File(jpg.getParentFile(), name);
		TiffOutputSet exif = new TiffOutputSet();
		// Tags and values come in pairs; an odd count fails on i + 1 with an
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			TagInfo tag = (TagInfo) tagsAndValues[i];
			// The ASCII value is encoded in the output set's byte order, and the field's count is
			// the encoded length in bytes.
			byte[] text = TiffConstants.FIELD_TYPE_ASCII.writeData(tagsAndValues[i + 1], exif.byteOrder);
			exif.getOrCreateRootDirectory().add(new TiffOutputField(tag.tag, tag, TiffConstants.FIELD_TYPE_ASCII, text.length, text));
		}
		try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
			// The lossless rewrite changes only the EXIF segment, so the picture data of plain.jpg
			// is kept.
			new ExifRewriter().updateExifMetadataLossless(jpg, os, exif);
		}
		return out;
	}

	@Test
	public void testUndistortGoProExif() throws Exception {
		// a grid shot by a GoPro, with its EXIF
		Mat grid = new Mat(240, 320, CvType.CV_8UC3, new Scalar(255, 255, 255));
		// The lines are 20 pixels apart; the loop runs to 320 for the vertical lines, and
		// horizontal lines past 240 fall outside the picture.
		for (int i = 0; i <= 320; i += 20) {
			Imgproc.line(grid, new Point(i, 0), new Point(i, 240), new Scalar(0, 0, 0), 2);
			Imgproc.line(grid, new Point(0, i), new Point(320, i), new Scalar(0, 0, 0), 2);
		}
		File dir = Files.createTempDirectory("jpe").toFile();
		File plain = new File(dir, "plain.jpg");
		Imgcodecs.imwrite(plain.getPath(), grid);
		File gopro = withExif(plain, "gopro.jpg", TiffConstants.EXIF_TAG_MAKE, "GoPro", TiffConstants.EXIF_TAG_MODEL, "HERO3+ Black");
		// EXIF that names neither maker nor model
		ExifReader unnamed = new ExifReader(withExif(plain, "unnamed.jpg", TiffConstants.EXIF_TAG_SOFTWARE, "editor"));
		Assert.assertNull(unnamed.getMaker());
		Assert.assertNull(unnamed.getModel());
		Job job = Job.getJob(gopro.getPath());
		Assert.assertEquals("GoPro", job.getExifReader().getMaker());
		Assert.assertEquals("GoPro Hero3+", job.getCamera().getCamera());
		// EXIF and quality kept with the format as read back from XML or the database (another String)
		job.getOutputSettings().setFormat(new String("JPG"));
		Mat kept = run(job);
		File out = new File(job.getOutputSettings().getOutputFile(false));
		Assert.assertEquals("HERO3+ Black", new ExifReader(out).getModel());
		// undistorted: the centre stays, the edges move
		job.getJobParts().jpFisheye.setEnabled(true);
		Mat straight = run(job);
		Rect centre = new Rect(130, 90, 60, 60);
		// The 60 × 60 box is centred on (160, 120), the middle of the 320 × 240 grid.
		Assert.assertTrue(diff(straight.submat(centre), kept.submat(centre)) < 10 && diff(straight, kept) > 30);
		job.getOutputSettings().setQuality(20);
		run(job);
		Assert.assertTrue(new File(job.getOutputSettings().getOutputFile(false)).length() < out.length() * 0.7);
	}
}
