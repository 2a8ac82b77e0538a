package org.op.opencv.effects.jh;

import com.jhlabs.composite.SoftLightComposite;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.image.BufferedImage;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class Glow extends JhEffect {
	public static final String NAME = "Glow";

	@Override
	public Mat filter(Mat mat) {
		// Get Gaussian blurred image.
		Mat blurred = gaussianBlur(mat);

		// Apply a soft light composite of the blurred image over the original.
		BufferedImage im = CvTools.getImage(blurred);
		// The blurred Mat is not used after this point.
		blurred.release();
		im = get4ByteAbgr(im);
	    BufferedImage src = get4ByteAbgr(CvTools.getImage(mat));
	    Composite c = new SoftLightComposite(1.0f);
	    CompositeContext ctx = c.createContext(im.getColorModel(), im.getColorModel(), RENDERINGHINTS);
	    BufferedImage dstSl = new BufferedImage(src.getWidth(),src.getHeight(), src.getType());
	    // The blurred image is the source and the original the destination, blended with soft
	    // light at full opacity.
	    ctx.compose(im.getData(), src.getData(), dstSl.getRaster());

		// Convert image again to mat.
		mat = CvTools.getMat(get3ByteBgr(dstSl));

		return mat;
	}

	protected Mat gaussianBlur(Mat mat) {
		int GAUSS_DIV = 150;
        int w = mat.width();
        int h = mat.height();
        // Example: longer side 3000 gives 3000 / 150 = 20, then 2 * (20 / 2) + 1 = 21. Below 300
        // pixels the kernel is 1.
        int m = Math.max(w, h);
        // Odd kernel size that grows with the image size.
        int GAUSS_SIZE = 2 * (m / GAUSS_DIV / 2) + 1;
        Mat matBlur = new Mat(mat.size(), mat.type());
		// sigmaY 0 makes OpenCV reuse sigmaX (1). Edge pixels are replicated past the border.
		Imgproc.GaussianBlur(mat, matBlur, new Size(GAUSS_SIZE, GAUSS_SIZE), 1, 0, Core.BORDER_REPLICATE);
		return matBlur;
	}

	@Override
	public String getName() {
		return NAME;
	}
}
