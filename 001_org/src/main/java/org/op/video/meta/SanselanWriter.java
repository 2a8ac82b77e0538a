/*
 * Rewrites JPEG EXIF data through Sanselan. It can copy one file's EXIF into another, strip it,
 * remove one tag, or set GPS coordinates. The copy, tag-removal and GPS methods read the source's
 * EXIF as an output set, fall back to an empty set when there is none, change it, and stream the
 * image plus the new EXIF to a destination. Where a stream is closed and set to null on success,
 * the finally block closes only a stream that an exception left open.
 */
package org.op.video.meta;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.apache.sanselan.util.IOUtils;

public class SanselanWriter {


	public void copyExifMetadata(File jpegImageFile, File dst)
	throws IOException, ImageReadException, ImageWriteException {
		OutputStream os = null;
		File	tmpFile = null;
		try {
			TiffOutputSet outputSet = null;
			// note that metadata might be null if no metadata is found.
			IImageMetadata metadata = Sanselan.getMetadata(jpegImageFile);
			JpegImageMetadata jpegMetadata = null;
			if (metadata != null && metadata instanceof JpegImageMetadata) {
				jpegMetadata = (JpegImageMetadata) metadata;
			}
			if (null != jpegMetadata) {
				TiffImageMetadata exif = jpegMetadata.getExif();
				if (null != exif) {
					outputSet = exif.getOutputSet();
				}
			}
			if (null == outputSet)
				outputSet = new TiffOutputSet();
			// The temp name appends the destination's hash code and ".tmp" to its path, keeping
			// the file beside the destination.
			tmpFile = new File(String.valueOf(dst.getAbsoluteFile())+dst.hashCode()+".tmp");
			os = new BufferedOutputStream(new FileOutputStream(tmpFile));
			// Image data comes from dst and EXIF from jpegImageFile, so dst ends up with the
			// source's EXIF block.
			new ExifRewriter().updateExifMetadataLossless(dst, os, outputSet);
			os.close();
			os = null;

			// dst is replaced only when its delete succeeds; otherwise the finally block deletes
			// the temp file.
			if (dst.delete())
				tmpFile.renameTo(dst);
		} catch (Exception e){
			// Every failure is printed and swallowed here, so no exception reaches the caller from
			// this block.
			System.out.println("can't copy exif:"+e.getMessage());
		}	finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e)	{}
			if (tmpFile != null && tmpFile.exists())
				tmpFile.delete();
		}
	}

	public void removeExifMetadata(File jpegImageFile, File dst)
			throws IOException, ImageReadException, ImageWriteException {
		OutputStream os = null;
		try {
			os = new FileOutputStream(dst);
			os = new BufferedOutputStream(os);
			// Writes jpegImageFile without its EXIF block to dst; the finally block closes the
			// stream on both the success and failure paths.
			new ExifRewriter().removeExifMetadata(jpegImageFile, os);
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException ioe) { }
		}
	}

	public void removeExifTag(File jpegImageFile, File dst) throws IOException, ImageReadException, ImageWriteException {
		OutputStream os = null;
		try {
			TiffOutputSet outputSet = null;
			// note that metadata might be null if no metadata is found.
			JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(jpegImageFile);
			if (null != metadata) {
				TiffImageMetadata exif = metadata.getExif();
				if (null != exif) {
					outputSet = exif.getOutputSet();
				}
			}
			if (null == outputSet) {
				// file does not contain any exif metadata. We can just copy it.
				IOUtils.copyFileNio(jpegImageFile, dst);
				return;
			}
			// The aperture tag is removed from the set and again from the EXIF directory when one
			// exists.
			outputSet.removeField(ExifTagConstants.EXIF_TAG_APERTURE_VALUE);
			final TiffOutputDirectory exifDirectory = outputSet.getExifDirectory();
			if (null != exifDirectory) {
				exifDirectory.removeField(ExifTagConstants.EXIF_TAG_APERTURE_VALUE);
			}
			os = new FileOutputStream(dst);
			os = new BufferedOutputStream(os);
			new ExifRewriter().updateExifMetadataLossless(jpegImageFile, os, outputSet);
			os.close();
			os = null;
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) { }
		}
	}

	public void setExifGPSTag(File jpegImageFile, File dst) throws IOException, ImageReadException, ImageWriteException {
		OutputStream os = null;
		try  {
			TiffOutputSet outputSet = null;
			// note that metadata might be null if no metadata is found.
			JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(jpegImageFile);
			if (null != metadata) {
				TiffImageMetadata exif = metadata.getExif();
				if (null != exif) {
					outputSet = exif.getOutputSet();
				}
			}
			if (null == outputSet) {
				outputSet = new TiffOutputSet();
			}
			/* Some small test EXIF data; could also come from a GPS locator */
			final double longitude = -74.0; // 74 degrees W (in Degrees East)
			// 40 + 43/60 gives about 40.7167 degrees; it is passed with longitude -74.0 to
			// setGPSInDegrees, which takes longitude first and latitude second.
			final double latitude = 40 + (43 / 60.0); // 40 degrees 43 minutes N (in Degrees North)
			outputSet.setGPSInDegrees(longitude, latitude);
			os = new FileOutputStream(dst);
			os = new BufferedOutputStream(os);
			new ExifRewriter().updateExifMetadataLossless(jpegImageFile, os, outputSet);
			os.close();
			os = null;
		} finally {
			if (os != null)
				try  {
					os.close();
				} catch (IOException ioe) { }
		}
	}

}
