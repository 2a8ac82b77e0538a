/*
 * Builds a 256-bin brightness histogram and derives a crop range that cuts a small fraction of
 * pixels at each end. For video, process adds each single-channel frame's histogram into one
 * shared sum, and putResults turns the sum into a clamped MinMax on the job. calcHistogramImage
 * does the same in one step for a still image, using the V channel of HSV.
 */
package org.op.video.analyzer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.tools.threading.pipeline.QueueElement;
import org.op.video.job.Job;
import org.op.video.job.JobAnalysisData;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgproc.Imgproc;

public class FrameAnalyzerHistogram extends FrameAnalyzer {


	/**
	 * Berechnet Histogramm und Grenzwerte für ein Standbild aus dem V-Kanal (HSV).
	 */
	public void calcHistogramImage( Job j) {
		RandomError.exception();
		j = (Job) RandomError.makeNull(j);
		// Jobs that are not images are left untouched.
		if (j.isImage()) {
			Mat colorImg= null, grayImg =null;
			try {
				colorImg= CvTools.loadImage(j.getFileName());
				grayImg = CvTools.convertColorMode(colorImg, Imgproc.COLOR_BGR2HSV);
			    List<Mat> layers = new ArrayList<Mat>();
			    Core.split(grayImg, layers);
			    Mat lightness = layers.get(2);
			    long[] hist = getHistogram(lightness);
			    // The cut count is a pixel count, e.g. 1920x1080 gives 0.0003*2073600 = 622 pixels
			    // trimmed from each end.
			    MinMax hc = getHistogramCrop(hist, (int) (DEFAULT_THRESHOLD*lightness.width()*lightness.height()) );
			    j.getAnalysisData().setHistogramHist(hist);
			    j.getAnalysisData().setHistogramMinMax(hc);
			    colorImg.release();
		    	grayImg.release();
		    	
			} catch (Exception e) {
				
		    	// On failure both values are cleared, so later code sees null rather than stale
		    	// data.
		    	j.getAnalysisData().setHistogramHist(null);
		    	j.getAnalysisData().setHistogramMinMax(null);
		    	JavaApplication.log(e);
			} 
		}
	}


	
	/**
	 * Fraction of all pixels cut from each end of the histogram, here 0.03 percent.
	 */
	public static final double DEFAULT_THRESHOLD = 0.0003;

	/**
	 * Histogramm 
	 */
	private final long[] histogram = new long[256];
	/**
	 * (Hilfsgröße zur Durchschnittsbildung)
	 */
	private int frameHeight = 0;
	/**
	 * (Hilfsgröße zur Durchschnittsbildung)
	 */
	private int frameWidth = 0;
	/**
	 * (Hilfsgröße zur Durchschnittsbildung)
	 */
	private int frameCount=0;
	
	/**
	 * Anteil der Pixel die nicht zum maximalen Intervall gezählt werden sollen.
	 */
	private final double threshold;
	
	public FrameAnalyzerHistogram(double threshold, FrameAnalyzers allAnalyzers) {
		super(allAnalyzers);
		this.threshold = threshold;
	}
	
	@Override
	public void begin() {
		// Resets the sums before frames arrive, so a reused analyser does not add to an older run.
		frameCount=0;
		Arrays.fill(histogram, 0);
		super.begin();
	}
	
	@Override
	protected void finishProcessing() {
	}
	
	@Override
	public boolean requiresColor() {
		return false;
	}
	
	@Override
	protected int getNrOfThreads() {
		// Two threads may run process at once; the shared sum is guarded by a lock on the
		// histogram array.
		return 2;
	}
	
	/**
	 * Counts channel 0 into 256 bins over the value range 0 to 255 with an empty mask; on error it
	 * returns an all-zero histogram, which leaves the shared sum unchanged.
	 */
	public long[] getHistogram( Mat mat ) {
		Mat M = new Mat();
		MatOfInt H_INT = new MatOfInt(256);
		MatOfInt CHAN = new MatOfInt(0);
		MatOfFloat R_F  = new MatOfFloat(0,255);
		Mat mask =new Mat();
		try {
			List<Mat> matList = new ArrayList<Mat>(); 
			matList.add(mat);
			Imgproc.calcHist(matList, CHAN, mask, M, H_INT, R_F);
			long[] hist = new long[256];
			for( int i=0;i<256;i++ )
				hist[i]=(long) M.get(i, 0)[0];
			return hist;
		}catch( Exception e) {
			JavaApplication.log(e);
			long[] hist = new long[256];
			for( int i=0;i<256;i++ )
				hist[i]=0;
			return hist;
		}finally {
			M.release();
			H_INT.release();
			mask.release();
			R_F.release();
			CHAN.release();
		}
		
	}	
	/**
	 * Walks in from each end, adding counts until they reach thresh; the bin where that happens
	 * becomes min or max. Example: counts 5, 3, 10 with thresh 8 reach 8 at bin 1, so min is 1. If
	 * thresh is never reached, the bounds stay 0 and 255; a thresh of 0 stops at the first bin
	 * from each end. MinMax divides both values by 255.
	 */
	public MinMax getHistogramCrop( long[] hist, int thresh ) {
		int sum=0;
		int min=0,max=255;
		for( int i=0;i<hist.length;i++ ) {
			sum+=hist[i];
			if( sum>=thresh) {
				min=i;
				break;
			}
		}
		sum=0;
		for( int i=hist.length-1;i>=0;i-- ) {
			sum+=hist[i];
			if( sum>=thresh) {
				max=i;
				break;
			}
		}
		return new MinMax(min, max);
	}

	@Override
	protected boolean process(QueueElement element) {

		try {
			RandomError.exception(0.0);
			QueueElement e = (QueueElement) RandomError.makeNull(element, 0.0);
			Mat currentFrame = (Mat) e.getElement();
			
			frameWidth = currentFrame.width();
			frameHeight = currentFrame.height();
			
			long[] thisHist = getHistogram(currentFrame);
			
			synchronized (histogram) {
				frameCount+=1;
				for( int i=0;i<thisHist.length;i++) {
					histogram[i]+=thisHist[i];
				}
			}
			
			if( isAddToOut()) addToOutQueue(e);
			return true;
		} catch (Exception e) {
			JavaApplication.log(e);
			pipeline.cancel(e);
		}
		return false;
	}


	@Override
	public void putResults(Job job) {
		if( pipeline.isCancelled() ) {
			job.getAnalysisData().setHistogramMinMax(null);
			job.getAnalysisData().setHistogramHist(null);
			return;
		}
		JobAnalysisData ad = job.getAnalysisData();
		// The cut uses the size of the last frame times the frame count, e.g. 0.0003*640*360*1000
		// frames = 69120 pixels.
		MinMax histCrop = getHistogramCrop(histogram, (int) (threshold*frameHeight * frameWidth * frameCount));
		// histCrop holds fractions of 255, so multiplying by 255 gives bin numbers back. These are
		// clamped to at least 6 and at most 250, then divided by 255 again in MinMax.
		int max =(int) Math.min(250,histCrop.max*255);
		int min =(int) Math.max(6,histCrop.min*255);
		ad.setHistogramMinMax( new MinMax(min, max));
		job.getAnalysisData().setHistogramHist(histogram);
		
	}

	
	
}
