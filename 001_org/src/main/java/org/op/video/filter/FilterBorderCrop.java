package org.op.video.filter;

import org.op.tools.general.RandomError;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

public class FilterBorderCrop implements IFilter {

	public FilterBorderCrop() {
	}

	@Override
	public String getComputingTimeProcess() {
		return "";
	}

	@Override
	public void process(Image2Process image2Process) {
		RandomError.exception(0);
		Image2Process image2 = (Image2Process) RandomError.makeNull(image2Process, 0);
		// A missing CROPSIZE entry means no size change is requested, and the frame is left as it
		// is.
		Size out = (Size) image2.getMeta().get(Image2Process.CROPSIZE);
		// verify if the size is available in meta
		if (out != null) {
			Mat v = image2.getMat();
			Size originSize = new Size(v.width(), v.height());
			// only act if the requested size differs from the current image's size
			if (out.width != v.width() || out.height != v.height()) {
				// set the new size in meta
				image2.getMeta().put(Image2Process.CROPSIZE,
						originSize);
				Mat m3 = new Mat((int) out.width, (int) out.height, v.type());
				// This is half the size difference per side: positive pads and negative crops. For
				// 1280 wide into 1920, x is 320. For 1920 into 1280, x is -320 and the crop starts
				// at column 320.
				int x = (int) ((out.width - v.width()) / 2);
				int y = (int) ((out.height - v.height()) / 2);
				// When one axis grows and the other shrinks, the shrinking offset becomes 0 so no
				// negative border is passed on.
				if(x>0 && y<0){
					y = 0;
				}
				if(y>0 && x<0){
					x = 0;
				}
				// enlarging adds a black border, otherwise crop with submat
				if (out.width > v.width() || out.height > v.height()) {
					Core.copyMakeBorder(v, m3, y, y, x, x, Core.BORDER_CONSTANT, new Scalar(0));
				} else {
					v.submat(new Rect(-x, -y, (int) out.width,
							(int) out.height)).copyTo(m3);
				}
				// set the new image
				image2.setMat(m3);
			}
			
		}
	}

	@Override
	public void setJob(Job job) {
	}

}
