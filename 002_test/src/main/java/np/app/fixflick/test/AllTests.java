/*
 * JUnit 4 tests that drive the job pipeline against media files in a fixed folder. Each processing
 * test builds a Job from a file and changes its job parts or output settings. It then runs the job
 * through a JobProcessor into PATH_OUT and reopens the result as a new Job to check size, aspect,
 * frame rate, frame count, file size or metadata. The static initializer runs before any test: it
 * loads the OpenCV native library, sets JavaFxApplication.TESTRUN and creates an FxApp. Other
 * tests cover copy and paste of settings between jobs, undo and redo, settings round trips, camera
 * profiles, language bundles and file downloads. Each processing test deletes the expected output
 * first, so the existence check proves that the current run wrote it.
 */
package np.app.fixflick.test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.db.JobReader;
import np.app.fixflick.db.JobWriter;
import np.app.fixflick.model.JobModel;
import np.app.fixflick.model.SettingsClipboard;
import np.app.fixflick.model.SettingsCopyChoice;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.junit.Assert;
import org.junit.Test;
import org.op.opencv.CvLib;
import org.op.opencv.CvTools;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.undo.UndoRedoStack;
import org.op.tools.files.FileTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.misc.ImageTools;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;
import org.op.tools.web.FileDownloader;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobProcessor;
import org.op.video.job.JobXml;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.meta.ExifReader;
import org.op.video.meta.SanselanWriter;
import org.op.video.processor.ffmpeg.FfMpegDownload;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class AllTests {

    /**
     * Absolute folder holding the input media. The file-based tests resolve every source name
     * against it, so they only run where these files exist.
     */
    public final static String PATH = "E:/Dev/_tests/images_undistort/test/";
    /**
     * Output folder inside PATH. Every JobProcessor here is created with it and every job's output
     * folder is set to it; the tests that rename their results keep them here.
     */
    public final static String PATH_OUT = "E:/Dev/_tests/images_undistort/test/out/";
    /**
     * Target boxes shared by testImagesOutSize and testVideosOutSize. The odd shapes come in both
     * orientations (4x10 and 10x4, 13x67 and 67x13, 2500x100 and 100x2500), followed by one
     * irregular, one square and one 1920x1080 box, so resizing is checked at extreme aspect
     * ratios.
     */
    private final static Size[] SIZES = new Size[] {
    	new Size(4,10),
    	new Size(10,4),
    	new Size(13,67),
    	new Size(67,13),
    	new Size(139,251),
        new Size(2500, 100),
        new Size(100, 2500),
        new Size(2200, 2200),
        new Size(1920, 1080),
    };

    static {
    	// Runs once when the class loads, before any test. The native OpenCV library is loaded
    	// first, because the Mat and CvTools calls in the tests need it. TESTRUN is set before
    	// FxApp is constructed, so the flag is already in place when the application object is
    	// built.
    	System.out.println("==  CvLib.loadLibrary() ==");
        CvLib.loadLibrary();
        
        JavaFxApplication.TESTRUN = true;
        new FxApp(false);
	}
    
	/**
	 * Asserts how JPEG metadata carries over from original to copy, deciding by lowercase
	 * extension. A jpg original must have metadata, a jpg copy must have it exactly when the
	 * original does, and any other copy must have none. The fields are compared only when both
	 * sides have metadata. Example: a PNG written from a JPEG passes by lacking metadata and
	 * returns before any field is read.
	 */
	private static void compareExifData(File original, File copy) {
		// check for correct Exif info
		ExifReader org = new ExifReader(original);
		ExifReader copied = new ExifReader(copy);
		
		if (FileTools.getExtension(original.getName()).toLowerCase().equals("jpg")) {
			Assert.assertTrue(org.hasJpegMeta());
		}

		if (FileTools.getExtension(copy.getName()).toLowerCase().equals("jpg")) {
			if (org.hasJpegMeta()) {
				Assert.assertTrue(copied.hasJpegMeta());
			} else {
				Assert.assertFalse(copied.hasJpegMeta());
			}
		} else {
			Assert.assertFalse(copied.hasJpegMeta());
		}

		// Nothing is left to compare once either side lacks metadata, e.g. a PNG copy, which the
		// checks above have just required to have none.
		if (!org.hasJpegMeta() || !copied.hasJpegMeta()) {
			return;
		}

		// The numeric exposure fields are compared within 0.01; maker, model, ISO and pixel
		// dimensions must match exactly.
		Assert.assertEquals(org.getAperture(), copied.getAperture(), 0.01);
		Assert.assertEquals(org.getExposureTime(), copied.getExposureTime(), 0.01);
		Assert.assertEquals(org.getFocalLength(), copied.getFocalLength(), 0.01);
		Assert.assertEquals(org.getFocalLength35mm(), copied.getFocalLength35mm(), 0.01);
		Assert.assertEquals(org.getMaker(), copied.getMaker());
		Assert.assertEquals(org.getModel(), copied.getModel());
		Assert.assertEquals(org.getIso(), copied.getIso());
		Assert.assertEquals(org.getHeight(), copied.getHeight());
		Assert.assertEquals(org.getWidth(), copied.getWidth());
	}
	
	/**
	 * Blocks the calling test until FileDownloader reports completion, then fails the test if it
	 * reported an exception. The md5 argument is handed to beginDownload together with the url and
	 * the target path.
	 */
	protected void downloadFile(String fileurl, String saveTo, String md5) {
		// One permit, taken here before the download starts, so the second acquire below can only
		// return after the finished observer releases it.
		final Semaphore semaphore = new Semaphore(1);
		// One-element array so the anonymous observer can hand the exception back; a captured
		// local variable would have to be effectively final and could not be reassigned.
		final Exception[] failure = new Exception[1];
		SemaphoreTools.acquire(semaphore);
		FileDownloader fd = new FileDownloader();
		System.out.print("  downloading: " + fileurl + "...");
		fd.observerFinished.add(new Delegs.ExceptionObserver() {
			@Override
			public final void invoke(Exception ex) {
				// Written before release(). The semaphore's release/acquire pair makes this write
				// visible to the test thread after its second acquire; a successful download
				// leaves it null.
				failure[0] = ex;
				if (ex != null) {
					System.out.println("FAILED");
				} else {
					System.out.println("OK");
				}
				semaphore.release();
			}
		});
		
		// start download and wait until file has been downloaded
		fd.beginDownload(fileurl, saveTo, md5);
		// Waits for the observer's release. The permit is given back right away, so the semaphore
		// ends in its initial state.
		SemaphoreTools.acquire(semaphore);
		semaphore.release();
		// failed here, on the test's thread
		if (failure[0] != null)
			Assert.fail(failure[0].getMessage());
	}
	
	public void testDeflicker() throws JobCreateException {
		System.out.println("== testDeflicker ==");
		// init
		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);
		
		String[] files = new String[] {
			PATH + "flicker/5d3_0571.MOV", 
			PATH + "flicker/DJI_0248.MP4", 
			PATH + "flicker/synth-flicker.MP4", 
			PATH + "flicker/Time-lapse Flicker Example.MP4"
		};

		// run test for all files
		int iParam = 0;
		for (String fileName : files) {
			iParam++;
			// output
			System.out.println("  Process: " + fileName);

			// create and configure job
			Job job = Job.getJob(fileName);
			// A fresh Job is built per file, so settings never carry over between clips. Sources
			// wider than 1921 pixels get a 1920x1080 box below: a 3840-wide clip is scaled, a
			// 1920-wide one keeps its size.
			job.getJobParts().jpFlicker.setEnabled(true);
			job.getJobParts().jpFlicker.setWindow(2);
			job.getJobParts().jpFlicker.setThreshold(40);

			// output size
			if (job.getOriginalSize().width > 1920 + 1) {
				// set changed size
				job.getOutputSettings().setOutSize(1920, 1080);
			}

			// process this file
			job.getOutputSettings().setOutputFolder(PATH_OUT);
			// The output path is read after the folder is set, so it points into PATH_OUT.
			// Deleting it first means the existence check below passes only if this run wrote the
			// file.
			File file = new File(job.getOutputSettings().getOutputFile(false));
			file.delete();
			System.out.println("    processing: " + file.getName() + ", deflicker, " + iParam + " / " + files.length);
			jobProcessor.process(job);

			// check
			Assert.assertTrue(file.exists());
			
			// Requests a collection between clips so memory held by the finished job can be
			// reclaimed before the next one.
			System.gc();
		}
	}
	
	/**
	 * Download FFMpeg archive for Mac OS X, check MD5
	 */
	public void testDownloadFfMpegMac() {
		// Also lacks @Test. The replace call leaves "ffmpeg" unchanged because the string contains
		// no ".zip", so the download goes to a file named ffmpeg in a fixed folder.
		System.out.println("== testDownloadFfMpeg_Mac ==");
        String url = FfMpegDownload.getUrlMacOs();
        String toPath = "/Users/jdoe/Desktop/tmp/" + "ffmpeg".replace(".zip", "");
        // The file is removed only after a successful download; a failure ends the test at the
        // assertion inside downloadFile before this delete.
        downloadFile(url, toPath, "47060d31eaae35e621f05ae4c98c1818");
        new File(toPath).delete();
	}
	
	/**
	 * Download FFMpeg for Windows, check MD5
	 */
	@Test
	public void testDownloadFfMpegWin() {
		System.out.println("== testDownloadFfMpeg_Win ==");
        // Both Windows builds are written to the same path, each with its own expected MD5, and
        // each file is deleted before the next download starts.
        String url = FfMpegDownload.getUrlWin64();
        String toPath = "e:/temp/ffmpeg.exe";
        downloadFile(url, toPath, "2162e503fa3157ff302b3d3461dad44d");
        new File(toPath).delete();
        
        url = FfMpegDownload.getUrlWin32();
        toPath = "e:/temp/ffmpeg.exe";
        downloadFile(url, toPath, "cb6eed48fc533ba7d37bf680e099e775");
        new File(toPath).delete();
	}
	
	@Test
	public void testEffects() throws JobCreateException {
		System.out.println("== testEffects ==");
		// init
		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);
		
		String[] files = new String[] {
			PATH + "gopro hero 3+ black 4096x2160 12fps W.MP4", 
			PATH + "vert03.MP4", 
			PATH + "marla.MP4"
		};

		// run test for all files
		int iParam = 0;
		// Total run count for the progress line, files times effect names, e.g. 3 files and a
		// library of 10 effects give 30 runs.
		int paramMax = files.length * (new EffectsLibrary()).getEffectNames().size();
		for (String fileName : files) {
			// output
			System.out.println("  Process: " + fileName);

			// run test for all effects
			for (String effectName : (new EffectsLibrary()).getEffectNames()) {
				iParam++;

				// create and configure job
				Job job = Job.getJob(fileName);
				job.getJobParts().jpEffect.setEnabled(true);
				job.getJobParts().jpEffect.setEffectName(effectName);

				// output size
				if (job.getOriginalSize().width > 1920 + 1) {
					// set changed size
					job.getOutputSettings().setOutSize(1920, 1080);
				}

				// process this file
				job.getOutputSettings().setOutputFolder(PATH_OUT);
				job.getOutputSettings().setQuality(60);
				File file = new File(job.getOutputSettings().getOutputFile(false));
				file.delete();
				System.out.println("    processing: " + file.getName() + ", effect '" + effectName + "', " + iParam + " / " + paramMax);
				jobProcessor.process(job);

				// check
				Assert.assertTrue(file.exists());
				
				// rename to save
				File renamed = new File(PATH_OUT + "/" + file.getName() + "_" + effectName + ".mp4");
				// Each result is kept under a name carrying the effect, because the next effect
				// writes to the same output path. An existing file with that name is deleted
				// first, since File.renameTo may fail when the target exists.
				renamed.delete();
				file.renameTo(renamed);
				
				System.gc();
			}
		}
	}
	
	@Test
	public void testExifCopy() throws IOException, ImageReadException, ImageWriteException {
		System.out.println("== testExifCopy ==");
		String filename = PATH + "gopro hero 3+ 7mp M.jpg";
		String filenameOut = PATH_OUT + "gopro hero 3+ 7mp M EXIF.jpg";
		File fileFrom = new File(filename);
		File fileTo = new File(filenameOut);
		
		SanselanWriter cpy = new SanselanWriter();
		// ImageIO decodes to a BufferedImage, which carries no EXIF, so the JPEG written from it
		// starts without the original metadata. copyExifMetadata then has to supply that metadata,
		// and compareExifData checks that the fields arrived.
		BufferedImage img = ImageIO.read(fileFrom);
		ImageTools.writeJpegToFile(img, filenameOut, 1.0f);
		
		cpy.copyExifMetadata(fileFrom, fileTo);

		// check result		
		compareExifData(fileFrom, fileTo);
		// Reached only when every check passed; a failed assertion leaves the output in PATH_OUT.
		fileTo.delete();
	}
	
	@Test
	public void testImagesImport() throws JobCreateException {
		System.out.println("== testImagesImport ==");
		
		// The JPEG and PNG files must both be recognised as images with the same 3000x2250 size.
		Job job = Job.getJob(PATH + "gopro hero 3+ 7mp W.JPG");
		Assert.assertTrue(job.isImage());
		Assert.assertTrue(job.getOriginalSize().width == 3000 && job.getOriginalSize().height == 2250);
		
		job = Job.getJob(PATH + "gopro hero 3+ 7mp W.PNG");
		Assert.assertTrue(job.isImage());
		Assert.assertTrue(job.getOriginalSize().width == 3000 && job.getOriginalSize().height == 2250);
	}
	
	@Test
	public void testImagesOutFormat() throws JobCreateException {
		System.out.println("== testImagesOutFormat ==");
		// init
		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);
		
		String[] files = new String[] {
			PATH + "gopro hero 3+ 12mp W.JPG", 
			PATH + "gopro hero 3+ 7mp W.png",
			PATH + "gopro hero 3+ 7mp W.tif",
			PATH + "vert01.jpg",
			PATH + "vert02.jpg",
			PATH + "gopro hero 3+ 7mp W.bmp"
		};
		// Lowest, middle and highest quality, so the file size can be checked for strict growth
		// with quality.
		int[] sizes = new int[] {1, 50, 100};

		// run test for all files
		int iParam = 0;
		// Total runs for the progress line, e.g. 6 files x 3 image formats x 3 qualities would be
		// 54.
		int paramMax = files.length * OutputSettings.OUT_FORMATS_IMG.length * sizes.length;
		for (String fileName : files) {
			// output
			System.out.println("  Process: " + fileName);

			// run test for all formats
			for (String outFormat : OutputSettings.OUT_FORMATS_IMG) {
				// Maps quality to output file size for one file and one format. The three inner
				// runs fill it, and it is checked right after them.
				Map<Integer, Long> sizeMap = new HashMap<>();
				
				// run test for all formats and qualities
				for (int quality : sizes) {
					iParam++;

					// create and configure job
					Job job = Job.getJob(fileName);
					job.getJobParts().jpColor.setEnabled(true);
					job.getOutputSettings().setFormat(outFormat);
					job.getOutputSettings().setQuality(quality);

					// process this file
					job.getOutputSettings().setOutputFolder(PATH_OUT);
					File file = new File(job.getOutputSettings().getOutputFile(false));
					file.delete();
					System.out.println("    processing: " + file.getName() + ", " + quality + ", " + iParam + " / " + paramMax);
					jobProcessor.process(job);

					// check
					Assert.assertTrue(file.exists());			
					
					// same resolution in at least one dimension
					Job job1 = job;
					// Source and output are both reopened through Job.getJob, so their sizes come
					// from the same reader. The output must keep the source height or the source
					// width.
					String inFile = job1.getFileName();
					String outFile = job1.getOutputSettings().getOutputFile(false);
					
					Job jobIn = Job.getJob(inFile);
					Job jobOut = Job.getJob(outFile);
					Assert.assertTrue((int) jobIn.getOriginalSize().height == (int) jobOut.getOriginalSize().height 
							|| (int) jobIn.getOriginalSize().width == (int) jobOut.getOriginalSize().width);

					// check if extension matches the format
					if (job1.getOutputSettings().getFormat() == "JPG") {
						Assert.assertEquals(FileTools.getExtension(outFile), "jpg");
					} else if (job1.getOutputSettings().getFormat() == "PNG") {
						Assert.assertEquals(FileTools.getExtension(outFile), "png");
					}
					
					// For non-jpg outputs compareExifData requires no JPEG metadata at all. For
					// jpg outputs it requires the source's metadata to survive processing.
					compareExifData(new File(inFile), new File(outFile));

					// remember size for comparison
					sizeMap.put(quality, file.length());

					// The size is recorded before the file is deleted; unlike the resize tests, no
					// output is kept.
					file.delete();
					System.gc();
				}
				
				// check if sizes for different qualities changed
				if (outFormat.equals("PNG")) {
					// PNG must ignore quality, so all three sizes are equal. Every other image
					// format must grow strictly, quality 1 smaller than 50 smaller than 100.
					Assert.assertEquals((long) sizeMap.get(sizes[0]), (long) sizeMap.get(sizes[1]));
					Assert.assertEquals((long) sizeMap.get(sizes[1]), (long) sizeMap.get(sizes[2]));
				} else {
					Assert.assertTrue(sizeMap.get(sizes[0]) < sizeMap.get(sizes[1]));
					Assert.assertTrue(sizeMap.get(sizes[1]) < sizeMap.get(sizes[2]));
				}
			}
		}
	}
	
	@Test
	public void testImagesOutSize() throws JobCreateException {
		System.out.println("== testImagesOutSize ==");
		// init
		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);
		
		String[] files = new String[] {
			PATH + "vert01.jpg",
			PATH + "vert02.jpg",
			PATH + "gopro hero 3+ 12mp W.JPG", 
			PATH + "05 20131018-0163 adobergb.jpg",
			PATH + "05 20131018-0163 CMYK.jpg",
			PATH + "05 20131018-0163 prophoto.jpg",
			PATH + "05 20131018-0163 Kopie.jpg",
		};

		// run test for all files
		int iParam = 0;
		// 7 files x 9 boxes in SIZES = 63 runs, matching the total in the progress line.
		for (String fileName : files) {
			// output
			System.out.println("  Process: " + fileName);

			// run test for all formats
			for (Size size : SIZES) {
				iParam++;

				// create and configure job
				Job job = Job.getJob(fileName);
				// The box the image has to fit in; JPG at quality 100 is used for every run.
				job.getOutputSettings().setOutSize(size);
				job.getOutputSettings().setFormat("JPG");
				job.getOutputSettings().setQuality(100);

				// process this file
				job.getOutputSettings().setOutputFolder(PATH_OUT);
				File file = new File(job.getOutputSettings().getOutputFile(false));
				file.delete();
				System.out.println("    processing: " + file.getName() + ", fit in: " + size + ", " + iParam + " / " + (files.length * SIZES.length));
				jobProcessor.process(job);

				// check
				Assert.assertTrue(file.exists());

				// get result size
				Mat mat = CvTools.loadImage(file.getAbsolutePath());
				
				System.out.println("      size is: " + mat.size());

				// getResizeSize gives the size the settings computed for this source. The decoded
				// output must match it exactly in width or in height.
				Size szF = job.getOutputSettings().getResizeSize();
				
				Assert.assertTrue(mat.width() == (int) szF.width || mat.height() == (int) szF.height);
				
				// check if aspect ratios equal
				double aspect1 = job.getOriginalSize().width / job.getOriginalSize().height;
				// The double cast keeps the integer width and height from dividing as integers.
				// The 0.12 tolerance absorbs small boxes: 13 pixels wide from a 4:3 source gives
				// 9.75 rows, stored as 9 or 10, so the ratio becomes 1.44 or 1.30 against 1.33.
				double aspect2 = (double) mat.width() / mat.height();
				System.out.println("      aspect orig: " + StringTools.toString(aspect1, 2) + ", aspect out: " + StringTools.toString(aspect2, 2));
				Assert.assertEquals(aspect1, aspect2, 0.12); // tolerance for rounding of the resized size

				// rename to save
				File renamed = new File(PATH_OUT + "testImagesOutSize from " + job.getOriginalSize().toString() + " to " + size + ".jpg");
				// Results are kept under names carrying the source size and the box, so all 63
				// runs stay side by side in PATH_OUT.
				file.renameTo(renamed);
				
				System.gc();
			}
		}
	}
	
	@Test
	public void testJobCopyPaste() throws IOException {
		// Works on timestamped copies of two videos, a JPEG and a PNG, so the jobs never touch the
		// source files. The finally block deletes all four copies.
		String file1 = PATH + "04 eistobel_01_HD.mov";
		String fileDest1 = PATH + "_junit 04 eistobel_01_HD" + System.currentTimeMillis() + ".mov";

		String file2 = PATH + "02 benno.mts";
		String fileDest2 = PATH + "_junit 02 benno" + System.currentTimeMillis() + ".mts";

		String file3 = PATH + "gopro hero 3+ 7mp M.JPG";
		String fileDest3 = PATH + "_junit gopro hero 3+ 7mp M" + System.currentTimeMillis() + ".JPG";

		String file4 = PATH + "gopro hero 3+ 7mp W.PNG";
		String fileDest4 = PATH + "_junit gopro hero 3+ 7mp W" + System.currentTimeMillis() + ".PNG";
		
		File f1 = new File(file1);
		File d1 = new File(fileDest1);
		FileTools.copyFile(f1, d1);
		
		File f2 = new File(file2);
		File d2 = new File(fileDest2);
		FileTools.copyFile(f2, d2);
		
		File f3 = new File(file3);
		File d3 = new File(fileDest3);
		FileTools.copyFile(f3, d3);

		File f4 = new File(file4);
		File d4 = new File(fileDest4);
		FileTools.copyFile(f4, d4);

		try {
			Job j1 = Job.getJob(fileDest1);
			Job j2 = Job.getJob(fileDest2);
			Job j3 = Job.getJob(fileDest3);
			Job j4 = Job.getJob(fileDest4);

			// copySettings is always called right before pasteSettings here, so each paste applies
			// what the job copied just before offered under the current choice.
			SettingsClipboard clipboard = SettingsClipboard.getInstance();

			// prepare
			j1.getJobParts().jpColor.setEnabled(true);
			j1.getJobParts().jpColor.setSaturation(0.15);
			j1.getJobParts().jpColor.setTemp(20);
			j1.getJobParts().jpColor.setTint(-10);
			j1.getJobParts().jpColor.setLevels(0.1, 0.2, 0.3);
			j1.getJobParts().jpFisheye.setEnabled(true);
			j1.getJobParts().jpFisheye.setStrength(2.5);
			j1.getJobParts().jpNoise.setEnabled(true);
			j1.getJobParts().jpNoise.setStrength(2.5);
			j1.getJobParts().jpRotate.setEnabled(true);
			j1.getJobParts().jpRotate.setAngle(1.12);
			j1.getJobParts().jpRotate.setCropRect(new Rectangle4d(0.1, 0.2, 0.3, 0.4));
			j1.getJobParts().jpShake.setEnabled(true);
			j1.getJobParts().jpShake.setSensitivity(1.9);
			j1.getJobParts().jpShake.setSmoothNrFrames(2.2);
			j1.getJobParts().jpSharpen.setEnabled(true);
			j1.getJobParts().jpSharpen.setStrength(5.5);
			j1.getJobParts().jpEffect.setEnabled(true);
			j1.getJobParts().jpEffect.setEffectName("Mono1");
			j1.getJobParts().jpFlicker.setEnabled(true);
			j1.getJobParts().jpFlicker.setThreshold(33);
			j1.getJobParts().jpFlicker.setWindow(6);

			// The non-default output values (AVI, speed 0.75, 999x777, quality 1, audio removed)
			// let the checks tell copied values from untouched ones.
			j1.getOutputSettings().setFormat(OutputSettings.OUT_FORMAT_AVI);
			j1.getOutputSettings().setOutSpeed(0.75);
			j1.getOutputSettings().setOutSize(999, 777);
			j1.getOutputSettings().setQuality(1);
			j1.getOutputSettings().setRemoveAudio(true);
			j1.getOutputSettings().setChangeSpeed(true);
			
			j1.setInterlaced(true);

			// One choice object is reused through all four steps. setAll switches every option,
			// and outSize is later cleared on its own.
			SettingsCopyChoice cb = new SettingsCopyChoice();
			
			// choose none - copy & paste to job 2
			cb.setAll(false);

			// With nothing chosen the paste must leave j2 as loaded, so its parts stay disabled.
			clipboard.copySettings(j1, cb);
			clipboard.pasteSettings(j2);

			Assert.assertFalse(j2.getJobParts().jpColor.isEnabled());
			Assert.assertFalse(j2.getJobParts().jpFisheye.isEnabled());
			Assert.assertFalse(j2.getJobParts().jpNoise.isEnabled());

			// choose all - copy & paste to job 2
			cb.setAll(true);

			// With everything chosen, j2 must mirror j1 part by part. Exposure is compared too,
			// although j1 never set it, so the defaults of both jobs must agree.
			clipboard.copySettings(j1, cb);
			clipboard.pasteSettings(j2);

			// check
			Assert.assertTrue(j2.getJobParts().jpColor.isEnabled() == j1.getJobParts().jpColor.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpColor.getSaturation() == j1.getJobParts().jpColor.getSaturation());
			Assert.assertTrue(j2.getJobParts().jpColor.getExposure() == j1.getJobParts().jpColor.getExposure());
			Assert.assertTrue(j2.getJobParts().jpColor.getTemp() == j1.getJobParts().jpColor.getTemp());
			Assert.assertTrue(j2.getJobParts().jpColor.getTint() == j1.getJobParts().jpColor.getTint());
			Assert.assertTrue(j2.getJobParts().jpColor.getLevelsLow() == j1.getJobParts().jpColor.getLevelsLow());
			Assert.assertTrue(j2.getJobParts().jpColor.getLevelsMid() == j1.getJobParts().jpColor.getLevelsMid());
			Assert.assertTrue(j2.getJobParts().jpColor.getLevelsHigh() == j1.getJobParts().jpColor.getLevelsHigh());
			Assert.assertTrue(j2.getJobParts().jpFisheye.isEnabled() == j1.getJobParts().jpFisheye.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpFisheye.getStrength() == j1.getJobParts().jpFisheye.getStrength());
			Assert.assertTrue(j2.getJobParts().jpNoise.isEnabled() == j1.getJobParts().jpNoise.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpNoise.getStrength() == j1.getJobParts().jpNoise.getStrength());
			Assert.assertTrue(j2.getJobParts().jpRotate.isEnabled() == j1.getJobParts().jpRotate.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpRotate.getAngle() == j1.getJobParts().jpRotate.getAngle());
			Assert.assertTrue(j2.getJobParts().jpRotate.getCropRect().equals(j1.getJobParts().jpRotate.getCropRect()));
			Assert.assertTrue(j2.getJobParts().jpShake.isEnabled() == j1.getJobParts().jpShake.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpShake.getSensitivity() == j1.getJobParts().jpShake.getSensitivity());
			Assert.assertTrue(j2.getJobParts().jpShake.getSmoothNrFrames() == j1.getJobParts().jpShake.getSmoothNrFrames());
			Assert.assertTrue(j2.getJobParts().jpSharpen.isEnabled() == j1.getJobParts().jpSharpen.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpSharpen.getStrength() == j1.getJobParts().jpSharpen.getStrength());
			Assert.assertTrue(j2.getJobParts().jpEffect.isEnabled() == j1.getJobParts().jpEffect.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpEffect.getEffectName().equals(j1.getJobParts().jpEffect.getEffectName()));
			Assert.assertTrue(j2.getJobParts().jpFlicker.isEnabled() == j1.getJobParts().jpFlicker.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpFlicker.getWindow() == j1.getJobParts().jpFlicker.getWindow());
			Assert.assertTrue(j2.getJobParts().jpFlicker.getThreshold() == j1.getJobParts().jpFlicker.getThreshold());

			// Speed, width, quality, format and both flags must arrive as set. The height is
			// expected to be 561, not the 777 set on j1.
			Assert.assertTrue(j2.getOutputSettings().isChangeSpeed());
			Assert.assertTrue(j2.getOutputSettings().getOutSpeed() == 0.75);
			Assert.assertTrue(j2.getOutputSettings().getOutWidth() == 999);
			Assert.assertTrue(j2.getOutputSettings().getOutHeight() == 561);
			Assert.assertTrue(j2.getOutputSettings().getQuality() == 1);
			Assert.assertTrue(j2.getOutputSettings().getFormat() == OutputSettings.OUT_FORMAT_AVI);
			Assert.assertTrue(j2.getOutputSettings().isRemoveAudio());

			// choose none - copy from image job 3 & paste to job 2
			cb.setAll(false);

			// Nothing is chosen again, this time with the image job as the source, so j2 must keep
			// everything it received from j1.
			clipboard.copySettings(j3, cb);
			clipboard.pasteSettings(j2);

			// check
			Assert.assertTrue(j2.getJobParts().jpColor.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpFisheye.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpNoise.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpRotate.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpShake.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpSharpen.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpEffect.isEnabled() == j1.getJobParts().jpEffect.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpEffect.getEffectName().equals(j1.getJobParts().jpEffect.getEffectName()));
			Assert.assertTrue(j2.getJobParts().jpFlicker.isEnabled() == j1.getJobParts().jpFlicker.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpFlicker.getWindow() == j1.getJobParts().jpFlicker.getWindow());
			Assert.assertTrue(j2.getJobParts().jpFlicker.getThreshold() == j1.getJobParts().jpFlicker.getThreshold());

			Assert.assertTrue(j2.getOutputSettings().isChangeSpeed());
			Assert.assertTrue(j2.getOutputSettings().getOutSpeed() == 0.75);
			Assert.assertTrue(j2.getOutputSettings().getOutWidth() == 999);
			Assert.assertTrue(j2.getOutputSettings().getOutHeight() == 561);
			Assert.assertTrue(j2.getOutputSettings().getQuality() == 1);
			Assert.assertTrue(j2.getOutputSettings().getFormat() == OutputSettings.OUT_FORMAT_AVI);
			Assert.assertTrue(j2.getOutputSettings().isRemoveAudio());

			// choose all - copy from job 2 & paste to image job 3
			cb.setAll(true);

			// All settings go from the video job j2 to the image job j3. The format is expected to
			// stay "JPG" rather than AVI and the height to be 749, while speed, width, quality and
			// the audio flag arrive as set. Effect and flicker are not checked for j3.
			clipboard.copySettings(j2, cb);
			clipboard.pasteSettings(j3);

			// check
			Assert.assertTrue(j3.getJobParts().jpColor.isEnabled() == j2.getJobParts().jpColor.isEnabled());
			Assert.assertTrue(j3.getJobParts().jpColor.getSaturation() == j2.getJobParts().jpColor.getSaturation());
			Assert.assertTrue(j3.getJobParts().jpColor.getTemp() == j2.getJobParts().jpColor.getTemp());
			Assert.assertTrue(j3.getJobParts().jpColor.getTint() == j2.getJobParts().jpColor.getTint());
			Assert.assertTrue(j3.getJobParts().jpColor.getLevelsLow() == j2.getJobParts().jpColor.getLevelsLow());
			Assert.assertTrue(j3.getJobParts().jpColor.getLevelsMid() == j2.getJobParts().jpColor.getLevelsMid());
			Assert.assertTrue(j3.getJobParts().jpColor.getLevelsHigh() == j2.getJobParts().jpColor.getLevelsHigh());
			Assert.assertTrue(j3.getJobParts().jpFisheye.isEnabled() == j2.getJobParts().jpFisheye.isEnabled());
			Assert.assertTrue(j3.getJobParts().jpFisheye.getStrength() == j2.getJobParts().jpFisheye.getStrength());
			Assert.assertTrue(j3.getJobParts().jpNoise.isEnabled());
			Assert.assertTrue(j3.getJobParts().jpNoise.getStrength() == j2.getJobParts().jpNoise.getStrength());
			Assert.assertTrue(j3.getJobParts().jpRotate.isEnabled() == j2.getJobParts().jpRotate.isEnabled());
			Assert.assertTrue(j3.getJobParts().jpRotate.getAngle() == j2.getJobParts().jpRotate.getAngle());
			Assert.assertTrue(j3.getJobParts().jpRotate.getCropRect().equals(j2.getJobParts().jpRotate.getCropRect()));
			Assert.assertTrue(j3.getJobParts().jpShake.isEnabled() == j2.getJobParts().jpShake.isEnabled());
			Assert.assertTrue(j3.getJobParts().jpShake.getSensitivity() == j2.getJobParts().jpShake.getSensitivity());
			Assert.assertTrue(j3.getJobParts().jpShake.getSmoothNrFrames() == j2.getJobParts().jpShake.getSmoothNrFrames());
			Assert.assertTrue(j3.getJobParts().jpSharpen.isEnabled() == j2.getJobParts().jpSharpen.isEnabled());
			Assert.assertTrue(j3.getJobParts().jpSharpen.getStrength() == j2.getJobParts().jpSharpen.getStrength());

			Assert.assertTrue(j3.getOutputSettings().isChangeSpeed());
			Assert.assertTrue(j3.getOutputSettings().getOutSpeed() == 0.75);
			Assert.assertTrue(j3.getOutputSettings().getOutWidth() == 999);
			Assert.assertTrue(j3.getOutputSettings().getOutHeight() == 749);
			Assert.assertTrue(j3.getOutputSettings().getQuality() == 1);
			Assert.assertTrue(j3.getOutputSettings().getFormat() == "JPG");
			Assert.assertTrue(j3.getOutputSettings().isRemoveAudio());
			
			// choose all but size - copy from image job 4 & paste to job 2
			cb.setAll(true);
			// Everything except the output size, taken from the PNG job j4, whose parts were never
			// changed.
			cb.outSize = false;

			// j2 is expected to take j4's values: color disabled, saturation 1.0, levels
			// 0/0.5/1.0, fisheye strength 1.0, and j4's quality. It keeps its own shake values,
			// speed, the 999x561 size, AVI format and removed audio.
			clipboard.copySettings(j4, cb);
			clipboard.pasteSettings(j2);

			// check
			Assert.assertTrue(!j2.getJobParts().jpColor.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpColor.getSaturation() == 1.0);
			Assert.assertTrue(j2.getJobParts().jpColor.getTemp() == 0);
			Assert.assertTrue(j2.getJobParts().jpColor.getTint() == 0);
			Assert.assertTrue(j2.getJobParts().jpColor.getLevelsLow() == 0);
			Assert.assertTrue(j2.getJobParts().jpColor.getLevelsMid() == 0.5);
			Assert.assertTrue(j2.getJobParts().jpColor.getLevelsHigh() == 1.0);
			Assert.assertTrue(!j2.getJobParts().jpFisheye.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpFisheye.getStrength() == 1.0);
			Assert.assertTrue(!j2.getJobParts().jpNoise.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpShake.isEnabled() == j1.getJobParts().jpShake.isEnabled());
			Assert.assertTrue(j2.getJobParts().jpShake.getSensitivity() == j1.getJobParts().jpShake.getSensitivity());
			Assert.assertTrue(j2.getJobParts().jpShake.getSmoothNrFrames() == j1.getJobParts().jpShake.getSmoothNrFrames());
			Assert.assertTrue(!j2.getJobParts().jpSharpen.isEnabled());

			Assert.assertTrue(j2.getOutputSettings().isChangeSpeed());
			Assert.assertTrue(j2.getOutputSettings().getOutSpeed() == 0.75);
			Assert.assertTrue(j2.getOutputSettings().getOutWidth() == 999);
			Assert.assertTrue(j2.getOutputSettings().getOutHeight() == 561);
			Assert.assertTrue(j2.getOutputSettings().getQuality() == j4.getOutputSettings().getQuality());
			Assert.assertTrue(j2.getOutputSettings().getFormat() == OutputSettings.OUT_FORMAT_AVI);
			Assert.assertTrue(j2.getOutputSettings().isRemoveAudio());
		} finally {
			// Runs also when an assertion fails, so the copies made above are removed in either
			// case.
			d1.delete();
			d2.delete();
			d3.delete();
			d4.delete();
		}
	}
	
	@Test
	public void testJobDb() throws JobCreateException {
		System.out.println("== testJobDb ==");
		// No assertions: the test passes as long as writing the job's settings and reading them
		// back throws nothing.
		Job job = Job.getJob(PATH + "04 eistobel_01_HD.mov");
        JobWriter writer = new JobWriter();
        writer.writeSettings(job);
        JobReader reader = new JobReader();
        reader.readSettings(job);
	}
	
	@Test
	public void testJobsImportExceptions() {
		System.out.println("== testJobsUnimportable ==");
		// init
		String[] files = new String[] {
			PATH + "z_error_01.docx",
			PATH + "z_error_02.docx.jpg",
			PATH + "z_error_04.docx.avi",
			PATH + "z_error_06_out_from_avc.wmv",
		};
		
		// run test for all files
		for (String fileName : files) {
			// Assert.fail throws an AssertionError, which the JobCreateException handler does not
			// catch, so a file that does open as a job fails the test. Only a JobCreateException
			// counts as the expected outcome.
			try {
				Job.getJob(fileName);
				Assert.fail("could create job for: " + fileName);
			} catch (JobCreateException ex) {
				// expected
			}
		}
	}
	
	@Test
	public void testJobUndoRedo() throws IOException {		
		String file1 = PATH + "04 eistobel_01_HD.mov";
		// The copy lives in PATH under a timestamped name and is deleted in the finally block.
		String fileDest1 = PATH + "04 eistobel_01_HD" + System.currentTimeMillis() + ".mov";

		File f1 = new File(file1);
		File d1 = new File(fileDest1);
		FileTools.copyFile(f1, d1);
		try {
			System.out.println("== testJobUndoRedo ==");
			FxApp app = FxApp.getApp();
	        // The job is built with the persistor instance, and the undo stack comes from the
	        // application object that getApp returns.
	        Job job = Job.getJob(fileDest1, JobPersistor.getInstance());
	        UndoRedoStack undoRedo = app.getUndoRedo();
	
	        // The undo checks below expect each setter call to become its own undo step, reverted
	        // newest first. The 250 ms sleeps keep the calls apart in time.
	        job.getJobParts().jpFisheye.setEnabled(true);
	        ThreadTools.sleep(250);
	        job.getJobParts().jpFisheye.setStrength(4.5);
	        ThreadTools.sleep(250);
	        Assert.assertTrue(job.getJobParts().jpFisheye.isEnabled());
			Assert.assertTrue(job.getJobParts().jpFisheye.getStrength() == 4.5);
	        
	        job.getJobParts().jpNoise.setEnabled(true);
	        ThreadTools.sleep(250);
	        job.getJobParts().jpNoise.setStrength(2.5);
	        ThreadTools.sleep(250);
	        Assert.assertTrue(job.getJobParts().jpNoise.isEnabled());
			Assert.assertTrue(job.getJobParts().jpNoise.getStrength() == 2.5);
	        
	        job.getJobParts().jpRotate.setEnabled(true);
	        ThreadTools.sleep(250);
	        job.getJobParts().jpRotate.setAngle(1.12);
	        ThreadTools.sleep(250);
	        job.getJobParts().jpRotate.setCropRect(new Rectangle4d(0.1, 0.2, 0.3, 0.4));
	        ThreadTools.sleep(250);
	        Assert.assertTrue(job.getJobParts().jpRotate.isEnabled());
			Assert.assertTrue(job.getJobParts().jpRotate.getAngle() == 1.12);
			Rectangle4d cropRect = job.getJobParts().jpRotate.getCropRect();
			Assert.assertTrue(cropRect.x == 0.1);
			Assert.assertTrue(cropRect.y == 0.2);
			Assert.assertTrue(cropRect.w == 0.3);
			Assert.assertTrue(cropRect.h == 0.4);

	        
	        job.getJobParts().jpShake.setEnabled(true);
	        ThreadTools.sleep(250);
	        job.getJobParts().jpShake.setSensitivity(1.9);
	        ThreadTools.sleep(250);
	        job.getJobParts().jpShake.setSmoothNrFrames(2.2);
	        ThreadTools.sleep(250);
	        Assert.assertTrue(job.getJobParts().jpShake.isEnabled());
			Assert.assertTrue(job.getJobParts().jpShake.getSensitivity() == 1.9);
			Assert.assertTrue(job.getJobParts().jpShake.getSmoothNrFrames() == 2.2);

	        
	        job.getJobParts().jpSharpen.setEnabled(true);
	        ThreadTools.sleep(250);
	        job.getJobParts().jpSharpen.setStrength(5.5);
	        ThreadTools.sleep(250);
	        Assert.assertTrue(job.getJobParts().jpSharpen.isEnabled());
			Assert.assertTrue(job.getJobParts().jpSharpen.getStrength() == 5.5);
	
	        // Undo
			undoRedo.undo();
			// The undo calls walk back through the twelve setter calls in reverse, sharpen
			// strength first and fisheye enable last. Each assertion only checks that the value no
			// longer equals what was set, not that a particular default returned.
			Assert.assertFalse(job.getJobParts().jpSharpen.getStrength() == 5.5);
			undoRedo.undo();
			Assert.assertFalse(job.getJobParts().jpSharpen.isEnabled());
			
			undoRedo.undo();
			Assert.assertFalse(job.getJobParts().jpShake.getSmoothNrFrames() == 2.2);
			undoRedo.undo();
			Assert.assertFalse(job.getJobParts().jpShake.getSensitivity() == 1.9);
			undoRedo.undo();
			Assert.assertFalse(job.getJobParts().jpShake.isEnabled());
			
			undoRedo.undo();
			cropRect = job.getJobParts().jpRotate.getCropRect();
			Assert.assertFalse(cropRect.x == 0.1);
			Assert.assertFalse(cropRect.y == 0.2);
			Assert.assertFalse(cropRect.w == 0.3);
			Assert.assertFalse(cropRect.h == 0.4);
			undoRedo.undo();
			Assert.assertFalse(job.getJobParts().jpRotate.getAngle() == 1.12);
			undoRedo.undo();
			Assert.assertFalse(job.getJobParts().jpRotate.isEnabled());

			undoRedo.undo();
			Assert.assertFalse(job.getJobParts().jpNoise.getStrength() == 2.5);
			undoRedo.undo();
			Assert.assertFalse(job.getJobParts().jpNoise.isEnabled());
			
			undoRedo.undo();
			Assert.assertFalse(job.getJobParts().jpFisheye.getStrength() == 4.5);
			undoRedo.undo();
			Assert.assertFalse(job.getJobParts().jpFisheye.isEnabled());
	
			// Redo
			undoRedo.redo();
			// Redo replays in the original order, starting with the fisheye enable, and each step
			// restores the exact value that was set.
			Assert.assertTrue(job.getJobParts().jpFisheye.isEnabled());
			undoRedo.redo();
			Assert.assertTrue(job.getJobParts().jpFisheye.getStrength() == 4.5);
			
			undoRedo.redo();
			Assert.assertTrue(job.getJobParts().jpNoise.isEnabled());
			undoRedo.redo();
			Assert.assertTrue(job.getJobParts().jpNoise.getStrength() == 2.5);
			
			undoRedo.redo();
			Assert.assertTrue(job.getJobParts().jpRotate.isEnabled());
			undoRedo.redo();
			Assert.assertTrue(job.getJobParts().jpRotate.getAngle() == 1.12);
			cropRect = job.getJobParts().jpRotate.getCropRect();
			Assert.assertTrue(cropRect.x == 0.1);
			Assert.assertTrue(cropRect.y == 0.2);
			Assert.assertTrue(cropRect.w == 0.3);
			Assert.assertTrue(cropRect.h == 0.4);

			undoRedo.redo();
			Assert.assertTrue(job.getJobParts().jpShake.isEnabled());
			undoRedo.redo();
			Assert.assertTrue(job.getJobParts().jpShake.getSensitivity() == 1.9);
			undoRedo.redo();
			Assert.assertTrue(job.getJobParts().jpShake.getSmoothNrFrames() == 2.2);
			
			undoRedo.redo();
			Assert.assertTrue(job.getJobParts().jpSharpen.isEnabled());
			undoRedo.redo();undoRedo.redo();
			Assert.assertTrue(job.getJobParts().jpSharpen.getStrength() == 5.5);
			undoRedo.redo();
		} finally {
			// The copied video is removed whether or not the assertions held.
			d1.delete();
		}
	}
	
	@Test
	public void testJobXml() throws JobCreateException {
		System.out.println("== testJobXml ==");
		// No assertions beyond the absence of exceptions: the settings are serialised, printed and
		// parsed back into the same job.
		Job job = Job.getJob(PATH + "04 eistobel_01_HD.mov");
		JobXml xml = new JobXml();
		String iniJobSettings = xml.getSettings(job);
		System.out.println(iniJobSettings);
		xml.parseSettings(job, iniJobSettings);
	}
	
	@Test
	public void testLanguageBundles() {
		// One bundle per language. The array order de, en, fr, it, es gives the index printed when
		// a key is missing.
		ResourceBundle bundleDe = ResourceBundle.getBundle("bundles.bundle", new Locale("de"));
		ResourceBundle bundleEn = ResourceBundle.getBundle("bundles.bundle", new Locale("en"));
		ResourceBundle bundleFr = ResourceBundle.getBundle("bundles.bundle", new Locale("fr"));
		ResourceBundle bundleIt = ResourceBundle.getBundle("bundles.bundle", new Locale("it"));
		ResourceBundle bundleEs = ResourceBundle.getBundle("bundles.bundle", new Locale("es"));
		ResourceBundle[] bundles = new ResourceBundle[] { bundleDe, bundleEn, bundleFr, bundleIt, bundleEs };

		for (ResourceBundle bundle : bundles) {
			// getKeys and containsKey include keys from parent bundles, so a key present only in
			// the base bundle counts as present in every language.
			List<String> k1 = Collections.list(bundle.getKeys());
			int line = 1;
			for (String key : k1) {
				System.out.print(line + ". " + key + "=  ");
				int i2 = 0;
				for (ResourceBundle bundle2 : bundles) {
					// Every key of every bundle must exist in all five bundles, so a key added to
					// one language alone fails the test. The message names the bundle by index,
					// e.g. 2 for fr.
					boolean contains = bundle2.containsKey(key);
					if (!contains) {
						System.out.println("DOES NOT CONTAIN: " + key + " in " + i2);
					}
					Assert.assertTrue(contains);
					System.out.print(bundle2.getString(key) + "  |  ");
					i2++;
				}
				System.out.println("");
				line++;
			}
		}
	}

	@Test
	public void testOpenCvLib() throws JobCreateException {
		// Creating and releasing a Mat needs the native OpenCV library, so this passes only when
		// the static initializer loaded it.
		System.out.println("== testOpenCvLib ==");
       (new Mat()).release();
	}

	@Test
	public void testProfilesLibrary() {
		System.out.println("== testProfilesLibrary ==");
		CameraLibrary cl = CameraLibrary.getInstance();
		// The shared camera library must list at least one display name and one camera.
		Assert.assertTrue(cl.getCameraDisplayNamesSorted().size() > 0);
		Assert.assertTrue(cl.getCameras().size() > 0);
		
		// GoPro
		String cameraDisplayName = "gopro hero3";
		// profiles holds every camera, not only those for this display name, so the size check
		// covers the whole library.
		List<?> profiles = cl.getCameras();
		Assert.assertTrue(profiles.size() >= 5);
		// Coverage for the keys "w", "m" and "s" must be 1.00, 0.75 and 0.50, each within 0.001;
		// the same values are required for both display names.
		Assert.assertEquals(cl.getCamera(cameraDisplayName, "w").getCoverage(), 1.00, 0.001);
		Assert.assertEquals(cl.getCamera(cameraDisplayName, "m").getCoverage(), 0.75, 0.001);
		Assert.assertEquals(cl.getCamera(cameraDisplayName, "s").getCoverage(), 0.50, 0.001);

		cameraDisplayName = "gopro hero3+";
		profiles = cl.getCameras();
		Assert.assertTrue(profiles.size() >= 5);
		Assert.assertEquals(cl.getCamera(cameraDisplayName, "w").getCoverage(), 1.00, 0.001);
		Assert.assertEquals(cl.getCamera(cameraDisplayName, "m").getCoverage(), 0.75, 0.001);
		Assert.assertEquals(cl.getCamera(cameraDisplayName, "s").getCoverage(), 0.50, 0.001);
	}
	
	@Test
	public void testRotate() throws Exception {
		System.out.println("== testRotate ==");
		// init
		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);

		// Each source is copied to a "_junit_" name in PATH and the job is built on the copy; the
		// outer finally block deletes the copy.
		String[] filesOrig = new String[] {
			PATH + "vert03.mp4", 
			PATH + "marla.MP4", 
			PATH + "vert01.jpg", 
			PATH + "gopro hero 3+ picfromvid S.JPG", 
			PATH + "Samsung S4 20160130_142902.mp4", 
		};

		// Seven angles, including negatives and diagonals, give 5 files x 7 angles = 35 runs.
		double[] angles = new double[] { 180, 90, 270, -90, -45, 45, 0 };
		
		// run test for all files
		int iParam = 0;
		for (String fileNameOrig : filesOrig) {
			String fileNameCopy = PATH + "_junit_" + FileTools.getFileName(fileNameOrig);
			File file = new File(fileNameCopy);
			try {
				file.delete();
				FileTools.copyFile(new File(fileNameOrig), file);

				// output
				System.out.println("  Process: " + fileNameOrig);

				// create and configure job
				Job job = Job.getJob(fileNameCopy);
				String szO = StringTools.toSizeString(job.getOriginalSize().width, job.getOriginalSize().height);
				System.out.println("  ORIG SIZE: " + szO);
				
				// configure job settings
				JobPartRotate jp = job.getJobParts().jpRotate;
				jp.setEnabled(true);

				// Videos are cut to frames 0 to 20 through their first cut section, so each of the
				// seven renders stays short.
				if (!job.isImage()) {
					// limit the video to its first 20 frames
					job.getCutSections().get(0).setStartFrame(0);
					job.getCutSections().get(0).setEndFrame(20);
				}

				// run test for all angles
				for (double angle : angles) {
					iParam++;
					
					// process this file
					job.getOutputSettings().setOutputFolder(PATH_OUT);
					String fileName = job.getOutputSettings().getOutputFile(false);
					try {
						new File(fileName).delete();
						
						String szA = StringTools.toString(angle, 0);
						System.out.println("    angle: " + szA + "\u00b0, " + iParam + "/" + ((filesOrig.length * angles.length)));
						// The same job is reprocessed for every angle. Only the angle changes
						// between runs, so all other settings carry over.
						jp.setAngle(angle);
						jobProcessor.process(job);
						
						// check size
						Job jobOut = Job.getJob(fileName = job.getOutputSettings().getOutputFile(false));
						String szOut = StringTools.toSizeString(jobOut.getOriginalSize().width, jobOut.getOriginalSize().height);
						double w = job.getOriginalSize().width;
						double h = job.getOriginalSize().height;
						double a = w / h;
						double wOut = jobOut.getOriginalSize().width;
						double hOut = jobOut.getOriginalSize().height;
						double aOut = wOut / hOut;
						
						System.out.println("    OUT SIZE (a=" + szA + "\u00b0): " + szOut + ", original: " + szO);
						// The expected size depends on the case. A 90-degree turn of an image or a
						// vertical video swaps width and height within one pixel, e.g. 3000x2250
						// becomes 2250x3000 and aspect 1.33 turns into 0.75. Other video angles
						// keep the source size. Other image angles keep the aspect within 0.1 and
						// may only shrink.
						if (jp.is90() && (job.isImage() || job.isVertical())) {
							Assert.assertTrue(MathTools.equals(w, hOut, 1.0));
							Assert.assertTrue(MathTools.equals(h, wOut, 1.0));
							Assert.assertTrue(MathTools.equals(a, 1.0 / aOut, 0.1));
						} else if (!job.isImage()) {
							Assert.assertTrue(MathTools.equals(w, wOut, 1.0));
							Assert.assertTrue(MathTools.equals(h, hOut, 1.0));
							Assert.assertTrue(MathTools.equals(a, aOut, 0.1));
						} else {
							Assert.assertTrue(MathTools.equals(a, aOut, 0.1));
							Assert.assertTrue(wOut <= w);
							Assert.assertTrue(hOut <= h);
						}
					} finally {
						// The per-angle output is deleted even when an assertion fails.
						new File(fileName).delete();
					}
				}
			} finally {
				file.delete();
			}
		}
	}
	
	@Test
	public void testVideoFpsTbr() throws JobCreateException {
		System.out.println("== testVideoFpsTbr ==");
		// init
		new JobProcessor(PATH_OUT);
		// No assertions: each file is opened as a job and its frame rate is printed, so the test
		// fails only if a file cannot be read.
		String[] files = new String[] {
			PATH + "yvidEP3_night_hd_normal00025.MTS", 
			PATH + "yvidEP3_night_hd_P7071845.AVI", 
			PATH + "yvidEP3_night_fullhd_normal_00023.MTS", 
			PATH + "gopro hero 3+ black 848x480 240fps W.mp4",
			PATH + "gopro hero 3+ black 4096x2160 12fps W.mp4",
			PATH + "gopro hero 3+ black 1280x720 100fps W.mp4",
			PATH + "gopro hero 3+ black 1920x1080 60fps W.mp4", 
			PATH + "gopro hero 3+ black 1920x1440 48fps W.mp4",
			PATH + "gopro hero 3+ black 1920x1080 24fps W noaudio.mov",
	        PATH + "gopro hero 3+ black 1920x1080 24fps W.mov",
			PATH + "gopro hero 3+ black 1920x1080 24fps W.avi",
			PATH + "gopro hero 3+ black 1920x1080 24fps W.wmv",
			PATH + "marla.mp4",
			PATH + "02 benno.mts"
		};

		// run test for all files
		for (String fileName : files) {
			// create and configure job
			Job job = Job.getJob(fileName);
			System.out.println("   **** FPS: " + StringTools.toString(job.getVideoInfo().getVideo().getFrameRate(), 2));
		}
	}
	
	@Test
	public void testVideosCutSections() throws JobCreateException {
		System.out.println("== testVideosCutSections ==");
		// init
		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);
		
		String[] files = new String[] {
			PATH + "vert03.mp4",
			PATH + "marla.mp4",
			PATH + "02 benno.mts"
		};
		// 3 files x 3 speeds x 2 export modes x 2 interlace flags = 36 combinations, matching the
		// total in the progress line.
		double[] speedParams = new double[] {0.5, 1.0, 2.0}; 
		boolean[] exportIndividually = new boolean[] {true, false};
		boolean[] interlaced = new boolean[] {true, false};

		// run test for all files
		int iParam = 0;
		String format = "MP4 (H.264)";
		
		for (String fileName : files) {
			// output
			System.out.println("  Process: " + fileName);

			// run test for all speeds
			for (double speed : speedParams) {
				// run test for individually
				for (boolean eInd : exportIndividually) {
					// run test for interlaced
					for (boolean interl : interlaced) {
						iParam++;

						// create and configure job
						Job job = Job.getJob(fileName);
						double fps = job.getVideoInfo().getVideo().getFrameRate();
						OutputSettings outSettings = job.getOutputSettings();
						outSettings.setFormat(format);
						outSettings.setQuality(50);
						outSettings.setOutSpeed(speed);
						outSettings.setChangeSpeed(true);
						outSettings.setOutputFolder(PATH_OUT);
						job.setInterlaced(interl);

						Job j = job;
						
						// calculate and save cut sections
						job.getCutSections().clear();

						// Three sections with gaps between them: frames 0 to 20, 30 to 50 and 80
						// to 111.
						CutSection cs1 = new CutSection(j);
						cs1.setStartFrame(0);
						cs1.setEndFrame(20);
						j.getCutSections().add(cs1);
						
						CutSection cs2 = new CutSection(j);
						cs2.setStartFrame(30);
						cs2.setEndFrame(50);
						j.getCutSections().add(cs2);
						
						CutSection cs3 = new CutSection(j);
						cs3.setStartFrame(80);
						cs3.setEndFrame(111);
						j.getCutSections().add(cs3);

						// get expected frames count
						int framesNrSection3 = cs3.getEndFrame() - cs3.getStartFrame();
						int framesNrSection1 = cs1.getEndFrame() - cs1.getStartFrame();
						int framesNrSection2 = cs2.getEndFrame() - cs2.getStartFrame();
						// Frame counts are end minus start: 20, 20 and 31, so a joined export
						// should hold 71 frames. expectedFrames holds the total at index 0 and the
						// sections at indexes 1 to 3.
						int framesNrJoinedTotal = framesNrSection1 + framesNrSection2 + framesNrSection3;
						
						// calculate expected frames count for all movies exported
						int[] expectedFrames = new int[] { framesNrJoinedTotal, framesNrSection1, framesNrSection2, framesNrSection3 };

						// export sections individually or joined
						outSettings.setCutSectionsExportIndividually(eInd);
						// The job is wrapped in a one-element model list, and getJobsMap returns
						// the jobs produced for that model, which are processed in list order.
						JobModel jobModel = new JobModel(job);
						ArrayList<JobModel> models = new ArrayList<>();
						models.add(jobModel);
						
						List<JobModel> sections = JobModel.getJobsMap(models).get(jobModel);
						
						// process this file
						int counterSection = 1;
						// counterSection starts at 1, so individual exports line up with
						// expectedFrames 1 to 3. This needs one job per section, in section order.
						for (JobModel jobs : sections) {
							Job joba = jobs.getJob();
							File file = new File(joba.getOutputSettings().getOutputFile(false));
							file.delete();
							System.out.println("    processing: " + fps + "fps, speed=" + speed + ", csind = " + eInd + ", interlaced = " + interl
									+ ", " + iParam + " / " + (files.length * speedParams.length * exportIndividually.length * interlaced.length));
							jobProcessor.process(joba);

							// check
							Assert.assertTrue(file.exists());			
							
							// check output file has a correct frames count
							Job jobOut = Job.getJob(file.getAbsolutePath());
							int outFrames = jobOut.getFramesCount();

							// compare fps
							double outFps = jobOut.getVideoInfo().getVideo().getFrameRate();
							// The expected rate is the source rate times the speed, e.g. 25 fps at
							// 0.5 gives 12.5 fps.
							double expectedOutFps = fps * speed; 
							// A joined output may be off by up to 9 frames and each individual
							// section by up to 4; the rate must be within 0.1 fps in both cases.
							if (!eInd) {
								System.out.println("      is: " + outFps + "fps, expected: " + expectedOutFps + "; has "
										+ outFrames + " frames, expected: " + expectedFrames[0]);
								Assert.assertTrue(Math.abs(outFrames - expectedFrames[0]) < 10);
							} else {
								System.out.println("      is: " + outFps + "fps, expected: " + expectedOutFps + "; has "
										+ outFrames + " frames, expected: " + expectedFrames[counterSection]);
								Assert.assertTrue(Math.abs(outFrames - expectedFrames[counterSection]) < 5);
							}
							Assert.assertEquals(outFps, expectedOutFps, 0.1); // +/- 0.1 fps
							
							// rename to save
							String extension = FileTools.getExtension(file.getAbsolutePath());
							File renamed = new File(PATH_OUT + "testVideosCutSections "
									+ " from " + ((int) fps) + "fps to " + ((int) expectedOutFps) + "fps," 
									+ "indiv-" + eInd + "," + "deint-" + interl + "."  + extension);
							
							// Results are kept under names carrying the rates and both flags.
							file.renameTo(renamed);
							
							System.gc();

							// next section
							counterSection++;
						}
					}
				}
			}
		}
	}
	
	@Test
	public void testVideosImport() throws JobCreateException {
		System.out.println("== testVideosImport ==");
		
		// The AVI is the reference: 1920x1080, about 24 fps, a duration of 9000 within 500, and
		// two audio channels.
		Job job = Job.getJob(PATH + "gopro hero 3+ black 1920x1080 24fps W.AVI");
		Assert.assertFalse(job.isImage());
		Assert.assertTrue(job.getOriginalSize().width == 1920 && job.getOriginalSize().height == 1080);
		Assert.assertEquals(job.getVideoInfo().getVideo().getFrameRate(), 24.0, 0.5);
		Assert.assertEquals(job.getVideoInfo().getDuration(), 9000.0f, 500.0f);
		Assert.assertEquals(job.getVideoInfo().getAudio().getChannels(), 2L); // stereo
		
		Job job1 = Job.getJob(PATH + "gopro hero 3+ black 1920x1080 24fps W.wmv");
		Assert.assertFalse(job1.isImage());
		// The WMV and MP4 files must match the AVI's size exactly, its frame rate within 0.01, its
		// duration within 100 and its channel count.
		Assert.assertTrue(job1.getOriginalSize().width == job.getOriginalSize().width && job1.getOriginalSize().height == job.getOriginalSize().height);
		Assert.assertEquals(job1.getVideoInfo().getVideo().getFrameRate(), job.getVideoInfo().getVideo().getFrameRate(), 0.01);
		Assert.assertEquals(job1.getVideoInfo().getDuration(), job.getVideoInfo().getDuration(), 100.0f);
		Assert.assertEquals(job1.getVideoInfo().getAudio().getChannels(), job.getVideoInfo().getAudio().getChannels()); // stereo
		
		Job job2 = Job.getJob(PATH + "gopro hero 3+ black 1920x1080 24fps W.mp4");
		Assert.assertFalse(job2.isImage());
		Assert.assertTrue(job2.getOriginalSize().width == job.getOriginalSize().width && job2.getOriginalSize().height == job.getOriginalSize().height);
		Assert.assertEquals(job2.getVideoInfo().getVideo().getFrameRate(), job.getVideoInfo().getVideo().getFrameRate(), 0.01);
		Assert.assertEquals(job2.getVideoInfo().getDuration(), job.getVideoInfo().getDuration(), 100.0f);
		Assert.assertEquals(job2.getVideoInfo().getAudio().getChannels(), job.getVideoInfo().getAudio().getChannels()); // stereo
	}
	
	public void testVideosOutFormat() throws JobCreateException {
		System.out.println("== testVideosOutFormat ==");
		// init
		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);
		
		String[] files = new String[] {
			PATH + "vert03.mp4", 
			PATH + "gopro hero 3+ black 848x480 240fps W.mp4",
			PATH + "gopro hero 3+ black 4096x2160 12fps W.mp4",
			PATH + "gopro hero 3+ black 1280x720 100fps W.mp4",
			PATH + "gopro hero 3+ black 1920x1080 60fps W.mp4" 
		};
		int[] sizes = new int[] {1, 50, 100};

		// run test for all files
		int iParam = 0;
		// Total runs for the progress line: 5 files x video formats x 3 qualities.
		int paramMax = files.length * OutputSettings.OUT_FORMATS_VID.length * sizes.length;
		
		for (String fileName : files) {
			// output
			System.out.println("  Process: " + fileName);

			// run test for all formats
			for (String outFormat : OutputSettings.OUT_FORMATS_VID) {
				// Quality-to-size map for one file and format, checked after the three quality
				// runs.
				Map<Integer, Long> sizeMap = new HashMap<>();

				// run test for all qualities
				for (int quality : sizes) {
					iParam++;

					// create and configure job
					Job job = Job.getJob(fileName);
					
					// configure job settings
					job.getOutputSettings().setFormat(outFormat);
					job.getOutputSettings().setQuality(quality);

					// process this file
					job.getOutputSettings().setOutputFolder(PATH_OUT);
					File file = new File(job.getOutputSettings().getOutputFile(false));
					System.out.println("    processing: " + file.getName() + ", " + quality + ", " + outFormat + ", " + iParam + " / " + paramMax);
					file.delete();
					jobProcessor.process(job);

					// check
					Assert.assertTrue(file.exists());			
					
					// same resolution
					Job j = job;
					String inFile = j.getFileName();
					String outFile = j.getOutputSettings().getOutputFile(false);
					String inputFileExtension = FileTools.getExtension(inFile).toLowerCase();
					String outputFileExtension = FileTools.getExtension(outFile).toLowerCase();
					
					Job jobIn = Job.getJob(inFile);
					Job jobOut = Job.getJob(outFile);
					// The output must stay a video with exactly the source dimensions and a
					// duration within 100 of the source.
					Assert.assertTrue(jobIn.isImage() == jobOut.isImage());
					Assert.assertTrue(jobIn.getOriginalSize().width == jobOut.getOriginalSize().width && jobIn.getOriginalSize().height == jobOut.getOriginalSize().height);
					Assert.assertEquals(jobIn.getVideoInfo().getDuration(), jobOut.getVideoInfo().getDuration(), 100.0f);
					
					// check fps; skipped for WMV at 33 fps or 101 fps and above
					double inFps = jobIn.getVideoInfo().getVideo().getFrameRate();
					double outFps = jobOut.getVideoInfo().getVideo().getFrameRate();
					// Example: a 240 fps source written as WMV skips the check; the same source in
					// any other format must keep 240 fps within 0.1.
					if ((outputFileExtension.equals("wmv") || inputFileExtension.equals("wmv")) && 
							(inFps == 33 || outFps == 33 || inFps >= 101 || outFps >= 101)) {
						System.out.println("      Ignoring fps check for: " + new File(inFile).getName() + " (" + inputFileExtension + "-in=" + ((int) inFps) + ", " + outputFileExtension + "-out="
								+ ((int) outFps) + ")");								
					} else {
						Assert.assertEquals(inFps, outFps, 0.1); // +/- 0.1 fps
					}
					
					// check audio
					if (!j.getOutputSettings().isRemoveAudio()) {
						// Channel counts are compared only when audio is kept and the source has
						// an audio stream.
						if (jobIn.getVideoInfo().getAudio() != null) {
							Assert.assertEquals(jobIn.getVideoInfo().getAudio().getChannels(), jobOut.getVideoInfo().getAudio().getChannels());
						}
					}

					// remember size for comparison
					sizeMap.put(quality, file.length());

					file.delete();
					System.gc();
				}
				
				// check if sizes for different qualities changed
				if (outFormat.equals(OutputSettings.OUT_FORMAT_AVI)) {
					// AVI output must ignore quality, giving three equal sizes. Every other format
					// must grow strictly from quality 1 to 50 to 100.
					Assert.assertEquals((long) sizeMap.get(sizes[0]), (long) sizeMap.get(sizes[1]));
					Assert.assertEquals((long) sizeMap.get(sizes[1]), (long) sizeMap.get(sizes[2]));
				} else {
					Assert.assertTrue(sizeMap.get(sizes[0]) < sizeMap.get(sizes[1]));
					Assert.assertTrue(sizeMap.get(sizes[1]) < sizeMap.get(sizes[2]));
				}
			}
		}
	}
	
	@Test
	public void testVideosOutSize() throws JobCreateException {
		System.out.println("== testVideosOutSize ==");
		// init
		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);
		
		String[] files = new String[] {
			PATH + "gopro hero 3+ black 1920x1080 48fps W.mp4", 
			PATH + "vert03.mp4",
			PATH + "2007_1104FrieWolfPhil010658.AVI"
		};

		// run test for all files
		int iParam = 0;
		for (String fileName : files) {
			// output
			System.out.println("  Process: " + fileName);

			// run test for all formats and qualities
			for (Size size : SIZES) {
				// The box rendered as WxH with truncated integers, e.g. 139x251, for the progress
				// line and the kept file's name.
				String szSize = (int) size.width + "x" + (int) size.height;
				iParam++;

				// create and configure job
				Job job = Job.getJob(fileName);
				OutputSettings outSettings = job.getOutputSettings();
				// The box the video has to fit in. H.264 MP4 at quality 50 is used for every run,
				// 3 files x 9 boxes = 27 runs.
				outSettings.setOutSize(size);
				outSettings.setFormat("MP4 (H.264)");
				outSettings.setQuality(50);

				// process this file
				outSettings.setOutputFolder(PATH_OUT);
				File file = new File(outSettings.getOutputFile(false));
				file.delete();
				System.out.println("    processing: " + file.getName() + ", " + szSize + ", " + iParam + " / " + (files.length * SIZES.length));
				jobProcessor.process(job);

				// check
				Assert.assertTrue(file.exists());

				Job jobOut = Job.getJob(file.getAbsolutePath());
				System.out.println("      is: " + jobOut.getOriginalSize().toString() + ", expected fit in: " + szSize);
				// check if the output exceeds the requested size by at most 8 pixels in one dimension
				Assert.assertTrue((jobOut.getOriginalSize().width - size.width) <= 8 || (jobOut.getOriginalSize().height - size.height) <= 8); 
				
				// check if aspect ratios equal
				double aspect1 = job.getOriginalSize().width / job.getOriginalSize().height;
				// The aspect of the reopened output. The wide 0.46 tolerance covers tiny boxes
				// such as 4x10, where so few pixels remain that one pixel shifts the ratio a lot.
				double aspect2 = jobOut.getOriginalSize().width / jobOut.getOriginalSize().height;
				System.out.println("      aspect orig: " + StringTools.toString(aspect1, 2) + ", aspect out: " + StringTools.toString(aspect2, 2));
				Assert.assertEquals(aspect1, aspect2, 0.46); // aspect tolerance

				// rename to save
				File renamed = new File(PATH_OUT + "testVideosOutSize from " + job.getOriginalSize().toString() + " to " + szSize + ".mp4");
				
				// Results are kept under names carrying the source size and the requested box.
				file.renameTo(renamed);
				
				System.gc();
			}
		}
	}
	
	@Test
	public void testVideosOutSpeed() throws JobCreateException {
		System.out.println("== testVideosOutSize ==");
		// init
		JobProcessor jobProcessor = new JobProcessor(PATH_OUT);
		
		String[] files = new String[] {
			PATH + "gopro hero 3+ black 1920x1080 48fps W.mp4",
			PATH + "vert03.mp4",
			PATH + "2007_1104FrieWolfPhil010658.AVI",
		};
		// Speeds from 0.01 to 19.99 test rates far below and far above the source; 1.0 is the
		// unchanged case.
		double[] speedParams = new double[] { 0.01, 19.99, 0.1, 0.5, 2.0, 4.3, 1.0 };
		
		// run test for all files
		int iParam = 0;
		String[] formats = new String[] { "WMV", "MP4 (H.264)", OutputSettings.OUT_FORMAT_AVI };
		int[] qualities = new int[] { 100, 1 };

		// run test for all file
		for (String fileName : files) {
			// output
			System.out.println("  Process: " + fileName);

			// run test for all formats and qualities
			for (String format : formats) {
				// AVI runs only at quality 100, so each file yields five format and quality pairs
				// times seven speeds: 35 runs per file, 105 in all.
				for (int quality : qualities) {

					// check if avi with quality < 100 - skip this
					if (format.equals(OutputSettings.OUT_FORMAT_AVI) && quality != 100) {
						System.out.println("    skipping: " + format + "+" + quality);
						continue;
					}

					// run test for all speed changes
					for (double speed : speedParams) {
						iParam++;

						// create and configure job
						Job job = Job.getJob(fileName);
						double inputFps = job.getVideoInfo().getVideo().getFrameRate();
						
						OutputSettings outSettings = job.getOutputSettings();
						outSettings.setFormat(format);
						outSettings.setQuality(quality);
						outSettings.setOutSpeed(speed);
						outSettings.setChangeSpeed(true);
						
						// process this file
						outSettings.setOutputFolder(PATH_OUT);
						File file = new File(outSettings.getOutputFile(false));
						file.delete();
						System.out.println("    processing: " + inputFps + "fps" + " -> " + format + ", " + quality + ", speed=" + speed + ", "
								+ iParam + " / " + (files.length * qualities.length * speedParams.length * formats.length));
						jobProcessor.process(job);

						// check
						Assert.assertTrue(file.exists());			
						
						Job jobOut = Job.getJob(file.getAbsolutePath());
						double outputFps = jobOut.getVideoInfo().getVideo().getFrameRate();
						// Example: a 48 fps source at speed 0.1 expects 4.8 fps, and at speed 4.3
						// expects 206.4 fps.
						double expectedOutputFps = inputFps * speed;
						System.out.println("      is: " + outputFps + "fps, expected: " + expectedOutputFps);
						
						// check fps; skipped for WMV at 33 fps or below 10 fps expected
						if (format.equals("WMV") && ((int) outputFps == 33 || expectedOutputFps < 10)) {
							System.out.println("WARNING: skipped assert");
						} else {

							// All runs outside the skip, e.g. MP4 at speed 0.01 from 48 fps, which
							// expects 0.48 fps, must hit the expected rate within 0.1.
							Assert.assertEquals(outputFps, expectedOutputFps, 0.1); // +/- 0.1 fps
						}

						String fileExtension = FileTools.getExtension(file.getAbsolutePath());
						// Kept under a name carrying the quality and both rates, truncated to
						// whole frames per second.
						File renamed = new File(
								PATH_OUT + "testVideosOutSpeed " + quality + " from " + ((int) inputFps) + "fps to " + ((int) expectedOutputFps) + "fps." + fileExtension);
						
						file.renameTo(renamed);
						
						System.gc();
					}
				}
			}
		}
	}
}
