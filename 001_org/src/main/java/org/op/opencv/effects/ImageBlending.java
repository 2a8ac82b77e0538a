/*
 * Composites an overlay onto an image in place, pixel by pixel. Each public mode method hands a
 * new blend-mode object to the shared blend routine. That routine normalizes base and overlay to
 * 0–1, lets the mode compute a target color, and mixes target and base by opacity, optionally
 * scaled per pixel by a mask.
 */
package org.op.opencv.effects;

import java.awt.Color;

import org.BlendMode;
import org.ColorBurnBlend;
import org.MultiplyBlend;
import org.NormalBlend;
import org.OverlayBlend;
import org.ScreenBlend;
import org.SoftLightBlend;
import org.opencv.core.Mat;

public class ImageBlending {
	
	// --- Blend
	
	private static void blend(Mat mat, Color overlayColor, Mat overlayMat, float opacity, float[] mask, BlendMode blendMode) {
		
		// Get containers for MAT pixels.
		
		byte[] matPixels = new byte[(int) (mat.total() * mat.channels())];
		// The loops step three bytes per pixel, so the image is expected to hold three 8-bit
		// channels.
		mat.get(0, 0, matPixels);
		
		byte[] overlayMatPixels = null;
		if (overlayMat != null) {
			if (overlayMat != mat) {
				overlayMatPixels = new byte[(int) (overlayMat.total() * overlayMat.channels())];
				overlayMat.get(0, 0, overlayMatPixels);
			} else {
				// Blending an image with itself reuses the same array. Each pixel's overlay bytes
				// are read before that pixel is rewritten, so the result matches using a separate
				// copy.
				overlayMatPixels = matPixels;
			}
		}
		
		// Temp arrays to store already normalized pixel data
		
		float[] tmp_baseColor = new float[3]; 
		float[] tmp_overlayColor = new float[3]; 
		float[] tmp_targetColor = new float[3];
		
		// Do the blending.
		
		for (int i = 0; i < matPixels.length; i += 3) {
			for (int c = 0; c < 3; c++) {
				
				// At this point, our values correction formula will apply: (matPixels[i + c] & 0xFF) / 255;
				
				tmp_baseColor[c] = (matPixels[i + c] & 0xFF) / 255f;
				
				float overlayValue = 0f;
				
				// A solid color wins over an overlay Mat when both are given; with neither, the
				// overlay is black.
				if (overlayColor != null) {
					// Channel 0 takes blue and channel 2 takes red, matching OpenCV's BGR order.
					if (c == 0) {
						overlayValue = overlayColor.getBlue();
					} else if (c == 1) {
						overlayValue = overlayColor.getGreen();
					} else if (c == 2) {
						overlayValue = overlayColor.getRed();						
					}
				} else if (overlayMatPixels != null) {
					overlayValue = overlayMatPixels[i + c] & 0xFF;
				}
				
				tmp_overlayColor[c] = overlayValue / 255f;
			}
			
			// Run the blending formula.
			
			blendMode.blend(tmp_baseColor, tmp_overlayColor, tmp_targetColor);
			
			// Modify matPixels array by updating each pixel color.
			
			float opac = opacity;
			if (mask != null) {
				// The mask holds one weight per pixel, so it needs at least total() entries.
				opac *= mask[i / 3];
			}
			float invertedOpac = 1.0f - opac;
			for (int c = 0; c < 3; c++) {
				// Linear mix of base and blended result. For example, base 200, target 100 and
				// opacity 0.5 give roughly 255 × (0.5 × 0.784 + 0.5 × 0.392) ≈ 150; the cast
				// truncates rather than rounds.
				matPixels[i + c] = (byte) (255f * (invertedOpac * tmp_baseColor[c] + opac * tmp_targetColor[c]));
			}
			
		}
		
		// Update the MAT pixels.
		
		mat.put(0, 0, matPixels);
	}

	// --- Blend modes
	
	// --- Color burn
	
	public void colorBurn(Mat img, Color overlayColor, Mat overlayMat, float opacity, float[] mask) {
		blend(img, overlayColor, overlayMat, opacity, mask, new ColorBurnBlend());
	}
	
	// --- Multiply
	
	public void multiply(Mat img, Color overlayColor, Mat overlayMat, float opacity, float[] mask) {
		blend(img, overlayColor, overlayMat, opacity, mask, new MultiplyBlend());
	}

	// --- Normal
	
	public void normal(Mat img, Color overlayColor, Mat overlayMat, float opacity, float[] mask) {
		blend(img, overlayColor, overlayMat, opacity, mask, new NormalBlend());
	}
	
	// --- Overlay

	public void overlay(Mat img, Color overlayColor, Mat overlayMat, float opacity, float[] mask) {
		blend(img, overlayColor, overlayMat, opacity, mask, new OverlayBlend());
	}
	
	// --- Screen

	public void screen(Mat img, Color overlayColor, Mat overlayMat, float opacity, float[] mask) {
		blend(img, overlayColor, overlayMat, opacity, mask, new ScreenBlend());
	}

	// --- Soft Light

	public void softLight(Mat img, Color overlayColor, Mat overlayMat, float opacity, float[] mask) {
		blend(img, overlayColor, overlayMat, opacity, mask, new SoftLightBlend());
	}
	
}
