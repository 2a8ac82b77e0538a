/*
 * Applies photo adjustments to BGR OpenCV matrices in place, each method overwriting src with its
 * result. Brightness, contrast, levels and clamping work on channel values directly; hue and
 * saturation round-trip through HSV, colour temperature through Lab, exposure through a power
 * curve on values normalised to 0..1, and the vignette multiplies by a bundled mask that is
 * resized once per image size and cached per instance.
 */
package org.op.opencv.effects;

import java.util.ArrayList;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.tools.misc.ResourceLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * More tools to adjust image till needed.
 */
public class CvImageAdjustments {


	/**
	 * Loaded once for the class from the bundled resource and shared by all instances, which only
	 * read it.
	 */
	private static final Mat vignetteImage = CvTools.getMat(
            ResourceLoader.getImage(
                    CvImageAdjustments.class.getResourceAsStream(
                            "/org/op/opencv/res/vignette.jpg")));
	/**
	 * Cached float mask in the 0..1 range for the last requested size.
	 */
	private Mat scaledVignette = null;
	private CvImageTools imageTools = new CvImageTools();

	
	/**
	 * Scales the image by the contrast factor and adds the brightness offset.
	 */
	public void brightnessContrast(Mat src, int brightness, double contrast) {
		// On 8-bit input OpenCV saturates, so contrast 1.5 and brightness 20 turn 200 into 255 and
		// 100 into 170.
		Core.multiply(src, new Scalar(contrast, contrast, contrast), src);
		Core.add(src, new Scalar(brightness, brightness, brightness), src);
	}


    public void channelMixBw(Mat src, double rCoef, double gCoef, double bCoef) {
        // Float keeps the weighted sum from clipping before the final conversion back to 8-bit.
        src.convertTo(src, CvType.CV_32FC3);

        List<Mat> channels = CvTools.getChannels(src);

        // Channels are in BGR order, so index 0 takes bCoef and index 2 takes rCoef; the gray
        // value is B*bCoef + G*gCoef + R*rCoef, e.g. rCoef 0.3, gCoef 0.59, bCoef 0.11 on a pixel
        // of 100 in every channel gives 100.
        Core.multiply(channels.get(0), new Scalar(bCoef), channels.get(0));
        Core.multiply(channels.get(1), new Scalar(gCoef), channels.get(1));
        Core.multiply(channels.get(2), new Scalar(rCoef), channels.get(2));
        Core.add(channels.get(0), channels.get(1), channels.get(0));
        Core.add(channels.get(0), channels.get(2), channels.get(0));

        imageTools.tripleChannel(channels.get(0));
        channels.get(0).copyTo(src);

        CvTools.release(channels);
        src.convertTo(src, CvType.CV_8UC3);
    }

    /**
	 * Change levels of channels 0-255
     */ 
	public void colorBalance(Mat src, int balanceR, int balanceG, int balanceB) { //shift, greenmagenta, yellblue
		int[] balances = new int[3];
    	// Each slider raises its own channel and lowers the other two: balanceR = 10 with the
    	// others 0 adds 10 to red and subtracts 10 from green and blue.
    	balances[2] = balanceR - balanceB - balanceG;
    	balances[1] = balanceG - balanceB - balanceR;
    	balances[0] = balanceB - balanceR - balanceG;

    	List<Mat> channels = CvTools.getChannels(src);

    	for(int i = 0; i<3;++i) {
    		Core.add(channels.get(i), new Scalar(balances[i]), channels.get(i));
    	}

    	Core.merge(channels, src);
    	CvTools.release(channels);
	}


	public void colorTemp(Mat src, int step, int drop) {
        // In Lab, channel 1 is the green–red axis and channel 2 the blue–yellow axis; drop shifts
        // the first and step the second, and a zero skips its add.
        Mat dstLab = CvTools.convertColorMode(src, Imgproc.COLOR_BGR2Lab);
        List<Mat> channels = new ArrayList<Mat>(3);
        Core.split(dstLab, channels);

        if(drop != 0) {
            Core.add(channels.get(1), new Scalar(drop), channels.get(1));
        }

        if(step != 0) {
            Core.add(channels.get(2), new Scalar(step), channels.get(2));
        }

        Core.merge(channels, dstLab);
        Mat result = CvTools.convertColorMode(dstLab, Imgproc.COLOR_Lab2BGR);
        result.copyTo(src);

        CvTools.release(channels);
        result.release();
	}


	public void exposure(Mat src, double exposure) {
        if (exposure == 0)
            return;

        Mat convertedExp = new Mat(src.rows(), src.cols(), CvType.CV_32FC3);
        src.convertTo(convertedExp, CvType.CV_32FC3);

        Scalar pix255 = new Scalar(255, 255, 255);
        // Dividing by 255 maps pixels to 0..1 so the power curve keeps black and white fixed.
        Core.divide(convertedExp, pix255, convertedExp);

        double exp = 1.0;
        // Exposure 1 gives exponent 0.8, lifting 64 to about 84; exposure -1 gives 1.5, lowering
        // 64 to about 32, so negative values act more strongly per unit.
        if (exposure < 0)
            exp = 1.0 - exposure * 0.5;
        else if (exposure > 0)
            exp = 1.0 - exposure * 0.2;

        Core.pow(convertedExp, exp, convertedExp);

        Core.multiply(convertedExp, pix255, convertedExp);
        convertedExp.convertTo(src, CvType.CV_8UC3);

        convertedExp.release();
	}


	/**
	 * Synchronized because the cache field is shared by all callers of this instance; the mask is
	 * rebuilt only when the requested size differs. If resizing throws, the stack trace is printed
	 * and the previous cached mask, possibly null, is returned.
	 */
	private synchronized Mat getScaledVignette(Size size) {
		try {
			if (scaledVignette == null || !scaledVignette.size().equals(size)) {
				scaledVignette = CvTools.resize(vignetteImage, size);
				scaledVignette.convertTo(scaledVignette, CvType.CV_32FC3);
				Core.divide(scaledVignette, new Scalar(255, 255, 255), scaledVignette);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scaledVignette;
	}


	public void hue(Mat src, int hue) {
        Mat dstHsv = CvTools.convertColorMode(src, Imgproc.COLOR_BGR2HSV);
        List<Mat> channels = CvTools.getChannels(dstHsv);

        byte[] wrapped = new byte[256];
        // OpenCV's 8-bit hue spans 0..179, so shifts wrap modulo 180, and the extra +180 handles
        // negative shifts: i = 10 with hue = -30 gives 160, and i = 170 with hue = 30 gives 20.
        for (int i = 0; i < 256; i++)
            wrapped[i] = (byte) (((i + hue) % 180 + 180) % 180);
        Mat wrap = new Mat(1, 256, CvType.CV_8U);
        wrap.put(0, 0, wrapped);
        Core.LUT(channels.get(0), wrap, channels.get(0));
        wrap.release();

        // Releasing first is possible because merge reallocates dstHsv for the merged channels.
        dstHsv.release();
        Core.merge(channels, dstHsv);
        CvTools.release(channels);

        Mat dst = CvTools.convertColorMode(dstHsv, Imgproc.COLOR_HSV2BGR);
        dstHsv.release();

        dst.copyTo(src);
        dst.release();
	}

	
	public void levels(Mat src, float min, float mid, float max) {
        HistogramStretchComp histComp = new HistogramStretchComp();

        List<Mat> channels = CvTools.getChannels(src);
        // Each channel is adjusted separately with the same min, mid and max.
        for (Mat channel : channels) {
            histComp.adjustLevels(channel, min, mid, max);
        }

        Core.merge(channels, src);
        CvTools.release(channels);
    }


	public void outLevels(Mat src, int blackLevel_0255, int whiteLevel_0255)
    {
        // Clamps every value into the black–white range: with 10 and 240, 5 becomes 10 and 250
        // becomes 240.
        Core.max(src, new Scalar(blackLevel_0255, blackLevel_0255, blackLevel_0255), src);
        Core.min(src, new Scalar(whiteLevel_0255, whiteLevel_0255, whiteLevel_0255), src);
    }
	
	
	public void saturation(Mat src, int saturation) {
        Mat dstHsv = CvTools.convertColorMode(src, Imgproc.COLOR_BGR2HSV);

        List<Mat> channels = CvTools.getChannels(dstHsv);
        // On 8-bit data the sum saturates, so saturation stays within 0..255.
        Core.add(channels.get(1), new Scalar(saturation), channels.get(1));

        dstHsv.release();
        Core.merge(channels, dstHsv);
        CvTools.release(channels);

        Mat dst = CvTools.convertColorMode(dstHsv, Imgproc.COLOR_HSV2BGR);
        dstHsv.release();

        dst.copyTo(src);
        dst.release();
	}

	// TODO: make not just a darkening of corners
	public void vignette(Mat src, double power) {
		Mat scaledVignette = this.getScaledVignette(src.size());
		Mat vignette = new Mat(src.size(), CvType.CV_32FC3);

        // Multiplies src by the 0..1 mask into an 8-bit result, so pixels darken where the mask is
        // dark; src, this darkened copy and power then go to imageTools.addWeighted.
        Core.multiply(src, scaledVignette, vignette, 1, CvType.CV_8UC3);
        imageTools.addWeighted(src, vignette, power, null);

        vignette.release();
	}

}
