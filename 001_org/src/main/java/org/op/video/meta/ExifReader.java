/*
 * Reads camera settings from an image file's EXIF block through Sanselan and returns them as
 * numbers or short strings. The constructor parses the metadata once into a field. Each getter
 * then looks up one tag in that cached object, so the file is not read again. Numeric getters
 * return -1, or 0 for width and height, when a value cannot be read, and getMetaString builds a
 * caption from only the values that are present. The getters query JPEG metadata only; TIFF
 * metadata is only printed by dumpMetaInfo.
 */
package org.op.video.meta;

import java.io.File;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.common.RationalNumber;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.GPSTagConstants;
import org.op.tools.misc.StringTools;

/**
 * reader for digital image Exif meta data
 */
public class ExifReader {

	/**
	 * Stays null when the constructor's parse fails; getters that wrap their lookup in a try then
	 * return their default values.
	 */
	private IImageMetadata 	metadata;
	private File 			file;

	public ExifReader (File file) {
		// Rejects null, directories and missing paths before any parsing is attempted.
		if (file == null || !file.isFile())
			throw new IllegalArgumentException("Can't set file for read exif data");

		this.file = file;
		try {
			// A parse failure is swallowed, so construction still succeeds and metadata is left
			// null.
			metadata = Sanselan.getMetadata(getImage());
		} catch (Exception e)
		{}
	}

	public void dumpMetaInfo()
	{
		if (metadata instanceof JpegImageMetadata)
		{
			JpegImageMetadata jpegMetadata = (JpegImageMetadata)metadata;
			jpegMetadata.dump();
		}
		if (metadata instanceof TiffImageMetadata)
		{
			TiffImageMetadata tiffMetadata = (TiffImageMetadata)metadata;
			System.out.println(tiffMetadata.toString());
		}
	}

	public double getAperture() {
		// -1 marks an aperture that could not be read; getMetaString skips any value below zero.
		double aperture = -1;
		try {
			aperture = getJpegMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_FNUMBER).getDoubleValue();
		} catch (Exception e) {}
		return aperture;
	}

	public double getExposureTime() {
		double exposureTime = -1;
		try {
			exposureTime = getJpegMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME).getDoubleValue();
		} catch (Exception e) {}
		return exposureTime;
	}

	public String getExposureTimeString(double dExposureTime)
	{
		// Values under one second are shown as a reciprocal: 0.004 becomes "1/" followed by 250,
		// formatted with 0 as the StringTools argument, while 2.5 is formatted with 2.
		String strExposureTime = (dExposureTime < 1) ?"1/"+StringTools.toString(1d / dExposureTime,0):StringTools.toString(dExposureTime,2);
		return strExposureTime;
	}

	public double getFocalLength() {
		double focalLength = -1;
		try {
			focalLength = getJpegMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_FOCAL_LENGTH).getDoubleValue();
		} catch (Exception e) {}
		return focalLength;
	}

	public double getFocalLength35mm() {
		double focalLength35mm = -1;
		try {
			focalLength35mm = getJpegMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_FOCAL_LENGTH_IN_35MM_FORMAT).getDoubleValue();
		} catch (Exception e) { }
		return focalLength35mm;
	}

	public RationalNumber[] getGPSLatitude() {
		RationalNumber[] gpsLatitude = null;
		TiffField field = getJpegMetadata().findEXIFValue(GPSTagConstants.GPS_TAG_GPS_LATITUDE);
		try {
			// The cast expects the latitude tag to hold an array of rationals, which EXIF uses for
			// degrees, minutes and seconds; any exception here leaves null.
			gpsLatitude = (RationalNumber[])field.getValue();
		} catch (Exception e)	{}
		return gpsLatitude;
	}

	public int getHeight() {
		// Height defaults to 0 rather than -1 when the tag cannot be read.
		int height = 0;
		try {
			height = getJpegMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH).getIntValue();
		} catch (Exception e)
		{}
		return height;
	}

	public File getImage() {
		return file;
	}

	public int getIso() {
		int iso = -1;
		try {
			iso = getJpegMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_ISO).getIntValue();
		} catch (Exception e) {}
		return iso;
	}

	/**
	 * Returns null for TIFF or missing metadata; getters that call this inside their try turn the
	 * resulting NullPointerException into their default value.
	 */
	private JpegImageMetadata getJpegMetadata() {
		JpegImageMetadata jpegMetadata = null;
		if (metadata instanceof JpegImageMetadata)
			jpegMetadata = (JpegImageMetadata)metadata;
		return jpegMetadata;
	}

	public String getMaker() {
		String strMaker = null;
		TiffField makerField = getJpegMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_MAKE);
		try {
			// Trims padding around the maker text; any exception while reading leaves null.
			strMaker = makerField.getStringValue().trim();
		} catch (Exception e) { }
		return strMaker;
	}

	public String getMetaString()
	{
		String metaString = "";
		double aperture = getAperture();
		int iso = getIso();
		double exposureTime = getExposureTime();
		double focalLength = getFocalLength35mm();
		String delim = ", ";

		// Every piece except focal length ends with the delimiter, so with all four present the
		// pieces are joined by ", " and the string ends in "mm".
		if (aperture >= 0) metaString += "f"+StringTools.toString(aperture,1)+delim;
		if (iso >= 0) metaString += "ISO"+iso+delim;
		if (exposureTime >= 0) metaString += getExposureTimeString(exposureTime)+"s"+delim;
		if (focalLength >= 0) metaString += StringTools.toString(focalLength, 0)+"mm";
		if (metaString.startsWith(delim))
			metaString = metaString.substring(delim.length());
		// When focal length is -1, the ISO or exposure piece is last and its trailing ", " is cut
		// off here.
		if (metaString.endsWith(delim))
			metaString = metaString.substring(0, metaString.length()-delim.length());
		return metaString;
	}

	public String getModel() {
		String strModel = null;
		TiffField modelField = getJpegMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_MODEL);
		try {
			strModel = modelField.getStringValue().trim();
		} catch (Exception e) { }
		return strModel;
	}

	public int getWidth() {
		int width = 0;
		TiffField widthField = getJpegMetadata().findEXIFValue(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
		try {
			width = widthField.getIntValue();
		} catch (Exception e) {}
		return width;
	}

	public boolean hasJpegMeta() {
		// Lets callers check up front that the getters have JPEG metadata to read.
		return (metadata != null && metadata instanceof JpegImageMetadata);
	}
}
