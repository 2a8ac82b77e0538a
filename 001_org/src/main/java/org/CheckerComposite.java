/*
 * Paints an outline where the source's opacity changes. Each source pixel's alpha is compared with
 * the pixel to its left and the one above, and where the 0x80 bit differs an opaque pixel is
 * emitted in dark and light runs shifted by phase. Everywhere else the destination color is copied
 * with zero alpha. Rows are processed one at a time, and the previous source row is kept for the
 * comparison with the pixel above.
 */
package org;

import java.awt.CompositeContext;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public final class CheckerComposite implements CompositeContext
{
	/**
	 * Shifts the dark and light runs. Changing it moves the pattern along each row.
	 */
	private int phase;
	
	public CheckerComposite(int phase)
	{
		super();
		this.phase = phase;
	}

	@Override
	public void dispose()
	{
	}
	
	@Override
	public void compose(Raster src, Raster dst, WritableRaster result)
	{
		int x0 = src.getMinX();
		int y0 = src.getMinY();
		int width = src.getWidth();
		int height = src.getHeight();
		
		int[] srcPixel  = null;
		int[] src0Pixel = null;
		int[] dstPixel  = null;
		int[] tmp       = null;
		
		int[] pix = new int[width*4];
		
		// y0 advances with y, so it stays the absolute raster row, while y counts from 0 for the
		// first-row checks.
		for (int y = 0; y < height; ++y, ++y0) 
		{
			srcPixel = src.getPixels(x0, y0, width, 1, srcPixel); 
			dstPixel = dst.getPixels(x0, y0, width, 1, dstPixel);
			
		    int transparentSpan = 0;
		    int pos = 0;
		    
		    for (int i = 0; i < width; i++, pos += 4)
		    {
		        // If the alpha of the preceding or the above pixel differs
		        // in transparency from the current one, then color pixel
		        int srcAlpha = srcPixel[pos+3];
		        // The first row has no row above, so its alpha is compared with itself and never
		        // triggers an edge.
		        int src0Alpha = (y == 0) ? srcAlpha : src0Pixel[pos+3];
		        // Only bit 0x80 is compared, so alphas 127 and 128 differ but 0 and 127 do not.
		        // The left-neighbour test is skipped in the first column and on the first row.
		        if (((y != 0) && (i != 0) && 
		        	((srcAlpha ^ transparentSpan) & 0x80) != 0) || 
		            ((srcAlpha ^ src0Alpha) & 0x80) != 0)
		        {
		        	
			            // Alpha of preceding or above pixel is different - emit special
			            if (((phase + y + i) % 10) > 4) 
			            {
			                // Emit dark pixel
			                pix[pos+0] = 0;
			                pix[pos+1] = 0;
			                pix[pos+2] = 0;
			            } 
			            else 
			            {
			                // Emit light pixel
			                pix[pos+0] = 255;
			                pix[pos+1] = 255;
			                pix[pos+2] = 127;
			            }
			            pix[pos+3] = 255;
		        } 
		        else 
		        {
		            // Just copy the destination pixel
		        	pix[pos+0] = dstPixel[pos+0];
		        	pix[pos+1] = dstPixel[pos+1];
		        	pix[pos+2] = dstPixel[pos+2];
		        	// Non-edge pixels get alpha 0, so in the result they are fully transparent.
		        	pix[pos+3] = 0;
		        }
		        
		        transparentSpan = srcAlpha;
		    }
			
		    result.setPixels(x0, y0, width, 1, pix);
		    
			// The row just read becomes the "above" row for the next pass. The old buffer is then
			// reused as the output array of getPixels, and on the first swap it is null, so
			// getPixels allocates.
			tmp = srcPixel;
			srcPixel = src0Pixel;
			src0Pixel = tmp;
		}
		
	}

}
