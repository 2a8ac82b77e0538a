/*
 * Times a fixed chain of image effects on one 640-row by 480-column 3-channel image and uses the
 * result to choose a recording width. The chain is a desert filter, then undistortion with fixed
 * calibration values, then an exposure change. When one pass takes longer than 40 ms, the width is
 * reduced in proportion to the slowdown.
 */
package org.op.video.analyzer;

import java.util.HashMap;

import org.op.opencv.calibration.CalibData;
import org.op.opencv.effects.CvImageAdjustments;
import org.op.opencv.effects.EffectDesert;
import org.op.tools.app.JavaApplication;
import org.op.tools.numbers.MathTools;
import org.op.video.filter.FilterUndistort;
import org.op.video.tools.CommonVideoRes;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class PerformanceChecker {

	private static long measureTime() {
		Mat mat = null;
		try {
			mat = new Mat(640, 480, CvType.CV_8UC3);
			CvImageAdjustments cvImage = new CvImageAdjustments();
			EffectDesert desert = new EffectDesert();
			FilterUndistort undist = new FilterUndistort();
			// The calibration values only give the undistortion step input to work on; only the
			// elapsed time is used.
			HashMap<String, Double> fakeMap = new HashMap<>();
			fakeMap.put("w",500d);
			fakeMap.put("h",375d);
			fakeMap.put("fx",484.5537);
			fakeMap.put("fy",486.2065);
			fakeMap.put("cx",249.7604);
			fakeMap.put("cy",180.6494);
			fakeMap.put("k1",-1.37274759);
			fakeMap.put("k2", 2.66571189);
			fakeMap.put("p1",0.00147707);
			fakeMap.put("p2",-0.00204441);
			fakeMap.put("k3",-2.57901427);
			CalibData calibData= new CalibData(fakeMap);
			int reps=10;
			long start = System.currentTimeMillis();
			for( int i=0;i<reps;i++) {
				Mat matTemp = mat.clone();
				desert.filter(matTemp);
				undist.undistort( matTemp, calibData, 1);
				cvImage.exposure(matTemp, 2);
				matTemp.release();
			}
			long count = System.currentTimeMillis()-start;
			// Average milliseconds per pass, using integer division.
			count/=reps;
			return count;
		} catch (Exception e) {
			JavaApplication.log(e);
			// On failure it returns -1, which is not above 40, so getRecVideoSize keeps maxSize.
			return -1;
		}finally {
			if( mat!=null) mat.release();
		}
	}
	
	public int getRecVideoSize(int maxSize ) {
		long count = measureTime();
		JavaApplication.log( "PerformanceChecker calcTime: "+count+"ms, (target=40ms)");
		int targetSize=maxSize;
		if( count>40) {
			int time=40;
			// Dividing the width by the square root of the slowdown divides the pixel area by the
			// slowdown at a fixed aspect ratio. Example: 160 ms gives a ratio of 4 and a root of
			// 2, so 1920 becomes 960. The result is then clamped to between half of maxSize and
			// maxSize, and snapped to the closest common width.
			targetSize = (int)(maxSize/Math.sqrt((double) count/time));
			targetSize =  MathTools.clamp(targetSize, maxSize/2, maxSize);
			targetSize = CommonVideoRes.getClosestCommonWidth(targetSize);
		}
		JavaApplication.log( "PerformanceChecker recsize: "+targetSize+"px wide, (max="+maxSize+"px)");
		return targetSize;
	}
}
