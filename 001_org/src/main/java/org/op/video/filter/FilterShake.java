/*
 * Stabilises video by warping each frame with the transform at its frame index, then cropping away
 * the borders the warp exposes. setJobPart, reached from setJob or from process when a frame
 * carries a different part object, builds the transforms array. It also fills, through
 * computeCropRects, a per-frame crop rectangle array and one smallest rectangle. process uses the
 * per-frame rectangle when adaptive crop is on and the smallest one otherwise. Rectangles are in
 * original-size pixels and are scaled to the current frame width. setJob must come before
 * setJobPart, which reads the job's original size.
 */
package org.op.video.filter;

import java.awt.Rectangle;
import java.util.List;

import org.op.opencv.CvTools;
import org.op.opencv.track.Trans2D;
import org.op.tools.app.JavaApplication;
import org.op.tools.general.RandomError;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartShake;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class FilterShake extends FilterTrans2D {
    private Trans2D[] transforms = null;
    private Rectangle[] cropRects = null;
    private Rectangle smallestRect = null;
    private boolean resizeOutput;
    private int zoomSmoothRadius = 0;
    private Job job = null;
    
    private static final String label = JavaApplication.getLabel("ctshake");
    
    private JobPartShake jobPartShake = null;

    public FilterShake(boolean resizeOutput) {
        this.resizeOutput=resizeOutput;
    }

	/**
	 * Builds one rectangle per transform with calcRect, then smooths them in two passes over a
	 * window of zoomSmoothRadius frames on each side. The first pass intersects neighbours; the
	 * second averages those intersections and refits them to the w:h ratio. With radius 2, frame
	 * 10 uses frames 8 to 12. The return value is the full frame intersected with each unsmoothed
	 * rectangle, limited to frames in active cut sections when onlyInSectionFrames is true.
	 * cropRects is overwritten either way.
	 */
	private Rectangle computeCropRects(double w, double h, boolean onlyInSectionFrames) {
		Rectangle rSmallestRect = new Rectangle((int) w, (int) h);
		
		// With no transforms, the full frame is returned and cropRects keeps its previous
		// contents.
		if (transforms == null) return rSmallestRect;
		
		cropRects = new Rectangle[transforms.length];
		if (cropRects.length>0) for (int i = 0; i < transforms.length; i++) {
		    Rectangle r = calcRect(w, h, transforms[i], true);
		    if (onlyInSectionFrames == false) rSmallestRect = rSmallestRect.intersection(r);
		    else if (job.getCutSections().isFrameInActiveCutSection(i)) rSmallestRect = rSmallestRect.intersection(r);
		    cropRects[i] = r;
		}
		if (cropRects.length<=0) return rSmallestRect;

        //apply smoothing to cut rectangles
        Rectangle rSmallestRect2 = (Rectangle) cropRects[0].clone();
        Rectangle[] cropRectsSmoothed = new Rectangle[cropRects.length];
        for (int i = 0; i < cropRects.length; i++) {
            rSmallestRect2 = rSmallestRect2.intersection(cropRects[i]);

            Rectangle rect = cropRects[i];
            for (int j = i - zoomSmoothRadius; j <= i + zoomSmoothRadius; j++) {
                if (j >= 0 && j < cropRects.length) rect = rect.intersection(cropRects[j]);
            }
            cropRectsSmoothed[i] = rect;
        }
        fixAspectRatio(w, h, rSmallestRect2);

        for (int i = 0; i < cropRectsSmoothed.length; i++) {
            int cropX = 0;
            int cropY = 0;
            int cropW = 0;
            int cropH = 0;
            int cnt = 0;
            for (int j = i - zoomSmoothRadius; j <= i + zoomSmoothRadius; j++) {
                if (j >= 0 && j < cropRectsSmoothed.length) {
                    cropX += cropRectsSmoothed[j].x;
                    cropY += cropRectsSmoothed[j].y;
                    cropW += cropRectsSmoothed[j].width;
                    cropH += cropRectsSmoothed[j].height;
                    cnt++;
                }
            }
            // cnt is at least 1 because j equal to i is always in range. The integer division
            // truncates each average.
            Rectangle rect = new Rectangle(cropX / cnt, cropY / cnt, cropW / cnt, cropH / cnt);
            this.cropRects[i] = fixAspectRatio(w, h, rect);
        }
		return rSmallestRect;
	}
	
	public String getComputingTimeProcess() {
		return label;
	}
    
    public Rectangle getSmallestRect() {
    	return smallestRect;
    }

	public Rectangle getSmallestRectInCutsections() {
		// This recomputes rather than reading smallestRect, and it reassigns cropRects as a side
		// effect.
		return computeCropRects(job.getOriginalSize().width, job.getOriginalSize().height, true);
	}

	public void process(Image2Process frame) {
        if (!frame.getJobParts().jpShake.isEnabled()) return;
        
        // setJobPart returns at once when the same part object is already set, so repeating this
        // on each frame does no rebuild.
        setJobPart(frame.getJobParts().jpShake);

    	RandomError.exception(0.0);
    	frame = (Image2Process) RandomError.makeNull(frame, 0.0);
    	
        int pos = frame.getFrameIndex();
        if (transforms == null) return;
        // Frames whose index lies outside the transform list pass through unchanged.
        if (pos < 0 || pos >= transforms.length) return;
        
        //scaling of rects according to current scaling factor. (1.0 if frame was not resized!)
    	double frameScaling = ((double)frame.getMat().width())/frame.getJob().getOriginalSize().width;        
        Rectangle rect;

        //adaptive crop?
    	rect = cropRects[pos];
    	
    	if (!frame.getJobParts().jpShake.isAdaptiveCrop()) {
    		rect = smallestRect;
    	}
    	rect = new Rectangle(rect);
    	rect.x = (int)(rect.x*frameScaling);
    	rect.y = (int)(rect.y*frameScaling);
    	rect.width = (int)(rect.width*frameScaling);
    	rect.height = (int)(rect.height*frameScaling);
                
        Mat oImg = frame.getMat();
        Mat tImg = new Mat();
        Trans2D trans = transforms[pos];
        
        Trans2D transT = new Trans2D(trans.getX() * frameScaling, trans.getY() * frameScaling, trans.getA());
        Mat matrix = transT.getMat();
        try {
            // If the warp throws, the error is logged and processing continues on an unwarped
            // copy.
            Imgproc.warpAffine(oImg, tImg, matrix, oImg.size(), Imgproc.INTER_CUBIC,0,new Scalar(0, 0, 0));
	    } catch (Exception e){ 
	    	JavaApplication.log(e);
	    	tImg=oImg.clone();
	    }
        // Cropping happens only when the rectangle is narrower or shorter than the frame. submat
        // shares pixels with the warped image until resizeOutput swaps in a resized copy.
        if (rect != null && (rect.width < oImg.width() || rect.height < oImg.height())) {
            tImg = tImg.submat(rect.y, rect.y + rect.height, rect.x, rect.x + rect.width);
            if (resizeOutput) { //resize to old size
                Mat tImgS = CvTools.resize(tImg, oImg.size());
                tImg.release();
                tImg = tImgS; 
            }
        }
        matrix.release();
        frame.setMat(tImg);
    }

	public void setJob(Job job) {
		this.job=job;
		this.setJobPart(job.getJobParts().jpShake);
	}
	
    public void setJobPart(JobPartShake jobPartShake) {
		if (jobPartShake == this.jobPartShake) return;
		this.jobPartShake = jobPartShake;
		List<Trans2D> tr = this.jobPartShake.getTransList();
        transforms = null;
        if (tr != null) {
            zoomSmoothRadius = this.jobPartShake.getZoomSmoothRadius();

            double zoomOffset = 0.4;
            
            final double shakeSensitivity = this.jobPartShake.getSensitivity();
            zoomOffset *= shakeSensitivity; //Dont zoom when no correction (shakeSensitivity=0)
            
            transforms = new Trans2D[tr.size()];
            transforms = tr.toArray(transforms);

            // scaleTrans holds the sensitivity times the original frame size as its offsets and
            // zoomOffset as its third value. Each inverted transform is combined with it through
            // the two-argument Trans2D constructor.
            Trans2D scaleTrans = new Trans2D(shakeSensitivity * job.getOriginalSize().width, shakeSensitivity *job.getOriginalSize().height, zoomOffset);
            for (int i = 0; i < transforms.length; i++) {
                transforms[i] = transforms[i].inv();
                transforms[i] = new Trans2D(transforms[i],scaleTrans);
            }
        }
    
        // This runs even when the part has no transform list, and in that case it yields the full
        // original frame.
        smallestRect = computeCropRects(job.getOriginalSize().width,job.getOriginalSize().height, false);
	}

    public void setResizeToOriginal(boolean res) {
        this.resizeOutput=res;
    }
}
