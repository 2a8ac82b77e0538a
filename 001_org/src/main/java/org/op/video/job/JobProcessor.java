package org.op.video.job;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.List;

import org.op.tools.app.JavaApplication;
import org.op.tools.numbers.MathTools;
import org.op.video.analyzer.MinMax;
import org.op.video.analyzer.VideoAnalyzer;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ImageProcessor;
import org.op.video.processor.VideoProcessor;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** Processes image and video jobs */
public class JobProcessor
{
	/** The folder where processed files are exported to */
	private final String outputFolder;
	/** Did someone cancel the process? */
	private boolean cancelled = false;
	/** Should processing be skipped */
	private final boolean skipProcessing;
	
	private VideoAnalyzer videoAnalyzer = null;
	private VideoProcessor videoProcessor = null;

	public JobProcessor(String outputFolder)
	{
		this(outputFolder, false);
	}

	public JobProcessor(String outputFolder, boolean skipProcessing)
	{
		super();
		this.outputFolder = outputFolder;
		this.skipProcessing = skipProcessing;
	}

	public void cancel()
	{
		// The flag is set before forwarding, so process() also skips the video processing step
		// when cancel arrives during analysis.
		cancelled = true;
		if (videoProcessor != null)
		{
			videoProcessor.cancel();
		}
		if (videoAnalyzer != null)
		{
			videoAnalyzer.cancel();
		}
	}

	/**
	 * Calculate the number of threads used for processing depending on the memory and cpu cores
	 * available.
	 */
	private static int calcThreadCount(Size videoSize)
	{
		try
		{
			final int cores = Runtime.getRuntime().availableProcessors();
			// Fewer than three cores always gives one thread, regardless of memory.
			if (cores < 3)
				return 1;
			// The cast fails on JVMs without the com.sun bean, and the catch below then returns 2.
			final OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory
					.getOperatingSystemMXBean();
			final long physicalMem = os.getTotalPhysicalMemorySize() / 1024 / 1024;
			// Megabytes of RAM per pixel of width: 16384 MB at 1920 px gives 8.53, which rounds to
			// 9 and is clamped to 4; 4096 MB at 3840 px gives 1.
			int threads = (int) Math.round(physicalMem / videoSize.width);
			threads = MathTools.clamp(threads, 1, 4);
			JavaApplication.log(
					"Using threads: " + threads + " for " + cores + " cores, " + physicalMem + "MB RAM, " + (int)videoSize.width + "px wide");
			return threads;
		}
		catch (Exception e)
		{
			JavaApplication.log("Could not calc nr of threads, using 2");
			JavaApplication.log(e);
			return 2;
		}
	}

	/** Processes a job, creates output files and waits until done */
	public void process(Job job)
	{
		process(job, null, null, false);
	}

	/** Processes a job, creates output files and waits until done */
	public void process(Job job, JobProgress.JobProgressObserver ob, JobPerformance.JobPerformanceObserver obPerf, boolean analyze)
	{
		// Every job is redirected to this processor's output folder, replacing any folder it had.
		job.getOutputSettings().setOutputFolder(outputFolder);

		if (job.isImage())
		{
			JavaApplication.log("\nProcess image: " + job.getFileName());
			ImageProcessor proc = new ImageProcessor(job, job.getFilters(false));
			proc.process();
		}
		else
		{
			JavaApplication.log("\nProcess video: " + job.getFileName());

			// start analysis if not analyzed yet or if forced
			if (analyze || job.getJobParts().needsAnalysis())
			{
				videoAnalyzer = new VideoAnalyzer(job);
				if (ob != null)
					videoAnalyzer.observersProgress.add(ob);
				videoAnalyzer.process();
				// Cleared after each stage so cancel() only reaches a stage that is still running.
				videoAnalyzer = null;
			}

			// With skipProcessing, analysis may still run but no output video is produced.
			if (!cancelled && !skipProcessing)
			{
				// requested auto levels: the analysis' levels become the job's
				MinMax autoLevels = job.getAnalysisData().getHistogramMinMax();
				if (job.getJobParts().jpColor.isAutoLevelsRequested() && autoLevels != null)
					job.getJobParts().jpColor.setLevels(autoLevels);
				// The thread count is based on the original frame width, not the output size.
				videoProcessor = new VideoProcessor(job, calcThreadCount(job.getOriginalSize()));
				if (ob != null)
					videoProcessor.observersProgress.add(ob);
				if (obPerf != null)
					videoProcessor.observersPerformance.add(obPerf);
				videoProcessor.process();
				videoProcessor = null;
			}
		}
	}

	/** Create thumbnail with transformations */
	public Mat processThumbnail(Job job)
	{
		Mat thumb = job.getThumbnail();
		// A null or empty thumbnail is returned as is, without filtering.
		if (thumb == null || thumb.empty())
			return thumb;
		// Cloned so the filters do not alter the Mat held by the job.
		thumb = thumb.clone();

		// setup image filters
		List imgFilters = job.getFilters(true);
		ImageFilterer imageFilterer = new ImageFilterer(imgFilters);

		ImageReader imgReader = new ImageReader();
		Image2Process img2process = imgReader.createI2p(job, thumb);

		// process
		imageFilterer.filter(img2process);

		return img2process.getMat();
	}
}
