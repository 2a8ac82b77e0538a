/*
 * Image helpers built on BufferedImage and ImageIO: converting pixel type, deep copying, loading,
 * scaling into a box, and writing JPEG or PNG files. Failures are logged through the shared Logger
 * rather than thrown. Methods that must return an image hand back a fresh copy of a placeholder
 * image instead, made by deepCopy from errorImage. errorImage is read once from a class-path
 * resource when the class is initialised.
 */
package org.op.tools.misc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

import org.op.tools.logging.Logger;

public class ImageTools {
	  /**
	   * When the type already matches, the same object is returned rather than a copy, so the
	   * caller may be sharing it.
	   */
	  public static BufferedImage convert(BufferedImage src, int bufImageType) {
		if (src == null) return null;
		
		try {
			  if (src.getType()==bufImageType) {
				  return src;
			  }		
			
		      BufferedImage img= new BufferedImage(src.getWidth(), src.getHeight(), bufImageType);
		      Graphics g= img.getGraphics();
		      g.drawImage(src, 0, 0, null);
		      return img;
		} catch (Exception e) {
			Logger.getLogger().log(e);
			// A copy is returned so callers can never alter the shared placeholder.
			return deepCopy(errorImage);
		}
	 }
	  
	  public static BufferedImage deepCopy(BufferedImage bi) {
		// Keeps trying until a copy succeeds: after the first failure the input is swapped for the
		// placeholder image and the copy is tried again.
		while (true) {
			try {
				ColorModel cm = bi.getColorModel();
				boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
				// Passing null makes copyData allocate a new raster, so the result shares no pixel
				// storage with the source.
				WritableRaster raster = bi.copyData(null);
				return new BufferedImage(cm, raster, isAlphaPremultiplied, null);
			} catch (Exception e) {
				Logger.getLogger().log(e);
				// retry with the error placeholder image
				bi = errorImage;
			}
		}
	  }
	  
	public static BufferedImage loadJpeg(String file) throws IOException {
		try {			
			// ImageIO picks the reader from the file content, so any supported format loads. It
			// returns null when no reader matches, and that null is passed on as is.
			BufferedImage img = javax.imageio.ImageIO.read(new File(file));
			return img;

		} catch (Exception e) {
			Logger.getLogger().log(e);
			return deepCopy(errorImage);
		}
	}
	  
	  /**
	   * @param bufImage
	   * @param width
	   * @param height
	   * @param outputPosition RESIZE_OUTPUT_CENTER, any other value behaves as RESIZE_OUTPUT_CROP_TO_IMG_DIMENSION
	   * @return
	   */
	  public static BufferedImage resize(BufferedImage bufImage, int width, int height, final int outputPosition) {
			if (bufImage == null) return null;
			try {
			    int outputWidth  = width;
			    int outputHeight = height;
			    
			    double sourceWidth = bufImage.getWidth(); 
			    double sourceHeight = bufImage.getHeight();

			    double widthScale = outputWidth / sourceWidth;
			    double heightScale = outputHeight / sourceHeight;
			    
    		    // Both scales become the smaller one to keep the aspect ratio. Example: source
    		    // 400x200 into box 100x100 gives 0.25 and 0.5, so ratio 0.25.
    		    double ratio = Math.min(widthScale, heightScale);
       		    
       		    heightScale = widthScale = ratio;
       		    if (sourceWidth > sourceHeight) {
       		    	// In that example the height becomes (int)(0.25*200)=50, and the scale is
       		    	// recomputed from the truncated pixel count. The other side keeps the
       		    	// requested size, and a square source keeps both.
       		    	outputHeight = (int)(heightScale * sourceHeight);
       		    	heightScale = outputHeight / sourceHeight;
       		    } else if (sourceWidth < sourceHeight) {
       		    	outputWidth = (int)(widthScale * sourceWidth);
       		    	widthScale = outputWidth / sourceWidth;
       		    }

			    AffineTransform bitBltTransform;
			    
			    // In a headless environment this throws, which lands in the catch and returns the
			    // placeholder.
			    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			    GraphicsDevice gd = ge.getDefaultScreenDevice();
			    GraphicsConfiguration gc = gd.getDefaultConfiguration();
			    BufferedImage scaledImage = null;
			    
				if (outputPosition == RESIZE_OUTPUT_CENTER) {
					// The subtraction and halving are int division, so odd margins round down. In
					// the example, (100-50)/2 puts the image 25 pixels down.
					double xPos = (width - outputWidth) / 2;
					double yPos = (height - outputHeight) / 2;
				    bitBltTransform = AffineTransform.getTranslateInstance(xPos,yPos); 
				    scaledImage = gc.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
				} else {
				    bitBltTransform = AffineTransform.getTranslateInstance(0,0); 
				    scaledImage = gc.createCompatibleImage(outputWidth, outputHeight, Transparency.TRANSLUCENT);
				}	
			    
			    // The scale is concatenated after the translation, so pixels are scaled first and
			    // then shifted; the offsets are therefore in output pixels.
			    bitBltTransform.scale(widthScale, heightScale);
			    
			    Graphics2D g2 = scaledImage.createGraphics();
			    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			    // Fills the translucent canvas so margins the image does not cover come out white.
			    g2.setColor(Color.WHITE);
			    g2.fillRect(0,0,scaledImage.getWidth(),scaledImage.getHeight());
			    g2.drawRenderedImage(bufImage, bitBltTransform);
			    g2.dispose();		    
			    
			    return scaledImage;
			} catch (Exception e) {
				Logger.getLogger().log(e);
				return deepCopy(errorImage);
			}
	  }
	  
	  public static void saveJpeg(BufferedImage img, String file) throws IOException {
		try {
		    // Errors are logged and swallowed, so the declared IOException never escapes. A false
		    // result from ImageIO.write, meaning no writer was found, is also ignored.
		    ImageIO.write(img, "jpg", new File(file));
		} catch (Exception e) {
			Logger.getLogger().log(e);
		}

	  }	

      public static void savePng(BufferedImage img, String file)
                                  throws IOException
      {
          try
          {
              ImageIO.write(img, "png", new File(file));
          }
          catch (Exception e)
          {
              Logger.getLogger().log(e);
          }
      }

	  /**
	   * ResourceLoader.getImage returns null if the resource cannot be read, and every fallback
	   * path relies on this field.
	   */
	  private static final BufferedImage errorImage = ResourceLoader.getImage(ImageTools.class.getResourceAsStream("/org/op/tools/res/img_proc_err.jpg"));
	  
	  /**
	   * Outputs image with dimensions of underlying picture
	   */
	  public static final int RESIZE_OUTPUT_CROP_TO_IMG_DIMENSION = 1;
	  
	  /**
	   * Produces a canvas of exactly the requested size with the scaled image centred on it.
	   */
	  public static final int RESIZE_OUTPUT_CENTER = 2;

	  /**
	   * Quality is applied through an explicit-compression ImageWriteParam. If anything fails, the
	   * method falls back to a plain ImageIO.write with default settings.
	   */
	  public static void writeJpegToFile(BufferedImage image, String fileName, float quality) throws IOException {
	 		ImageWriter writer = null;
			FileImageOutputStream out = null;
			File file = new File(fileName);
			try {
				Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
				// If no JPEG writer is registered, this throws NoSuchElementException, which
				// triggers the fallback.
				writer = writers.next();
				ImageWriteParam param = writer.getDefaultWriteParam();
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				// Values outside 0.0 to 1.0 throw IllegalArgumentException here and also trigger
				// the fallback.
				param.setCompressionQuality(quality);
				out = new FileImageOutputStream(file);
				writer.setOutput(out);
				writer.write(null, new IIOImage(image, null, null), param);
			} catch (Exception e) {
				Logger.getLogger().log(e);
				try {
					ImageIO.write(image, "jpg", file);
				} catch (Exception e1) { 	Logger.getLogger().log(e1); }
			} finally {
				if (writer != null) writer.dispose();
				// Only a failure while closing the stream can leave this method as an IOException.
				if (out != null) out.close();
			}
	  }
	  
	  /**
	   * The caller keeps ownership of os, which is not closed here. Unlike the file variant there
	   * is no fallback; failures are only logged.
	   */
	  public static void writeJpegToStream(BufferedImage image, BufferedOutputStream os, float quality) throws IOException {
			try {
				ImageOutputStream out = ImageIO.createImageOutputStream(os);
				ImageWriter writer = null;
				Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
				writer = writers.next();
				ImageWriteParam param = writer.getDefaultWriteParam();
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(quality);
				writer.setOutput(out);
				writer.write(null, new IIOImage(image, null, null), param);
				writer.dispose();
			} catch (Exception e) {
				Logger.getLogger().log(e);
			}
	  }	  
	  	  
	  
}
