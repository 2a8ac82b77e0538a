package org.op.video.meta;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.jpeg.iptc.IPTCConstants;
import org.apache.sanselan.formats.jpeg.iptc.IPTCRecord;
import org.apache.sanselan.formats.jpeg.iptc.IPTCType;
import org.apache.sanselan.formats.jpeg.iptc.JpegIptcRewriter;
import org.apache.sanselan.formats.jpeg.iptc.PhotoshopApp13Data;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.fieldtypes.FieldTypeASCII;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;
import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.files.FileTools;

@Deprecated
public class SanselanTools {

	/**
	 * Skips empty strings and cuts longer ones to maxLength when it is positive, so a
	 * 300-character headline with limit 256 keeps its first 256 characters. The text is then
	 * encoded as ISO-8859-1 and decoded with the platform default charset, falling back to the
	 * original string if that throws.
	 */
	private static void addIptcRecord(List records, IPTCType type, String str, int maxLength) {
		if (str.length() > 0)
		{
			if (str.length() > maxLength && maxLength > 0)
				str = str.substring(0, maxLength);
			try {
				byte[] bytes = str.getBytes("ISO-8859-1");
				String str2 = new String(bytes);
				records.add(new IPTCRecord(type, str2));
			} catch (Exception e) {
				records.add(new IPTCRecord(type, str));
			}
		}
	}

	/**
	 * write exif tags from "src" into "dst"
	 */
	private static void mergeExifFrom(File srcJpegImageFile, File dstJpegImageFile) {
		String strDstTemp = dstJpegImageFile.getAbsolutePath() + ".tmp";
		File dstFileTemp = null;
		OutputStream os = null;
		try {
			dstFileTemp = new File(strDstTemp);
			TiffOutputSet outputSetSrc  = readOutputSet(srcJpegImageFile);
			TiffOutputSet outputSetDest = readOutputSet(dstJpegImageFile);
			// Makes sure the destination has an EXIF directory even when the source has none to
			// copy.
			outputSetDest.getOrCreateExifDirectory();
			List dirsSrc = outputSetSrc.getDirectories();
			for (int iSrcDir = 0; iSrcDir < dirsSrc.size(); iSrcDir++) {
				TiffOutputDirectory dirSrc = (TiffOutputDirectory) dirsSrc.get(iSrcDir);
				TiffOutputDirectory outputDir = findOrAddDirectory(outputSetDest, dirSrc);
				if (outputDir == null)
					continue;
				List fieldsDest = dirSrc.getFields(); // src !
				for (int iField = 0; iField < fieldsDest.size(); iField++) {
					TiffOutputField tof = (TiffOutputField) fieldsDest.get(iField);
					// Removing by tag before adding makes each source field replace, rather than
					// duplicate, the destination field with the same tag.
					outputDir.removeField(tof.tagInfo);
					outputDir.add(tof);
				}
			}
			os = new BufferedOutputStream(new FileOutputStream(dstFileTemp));
			// Image data comes from the destination file; only its EXIF block is swapped for the
			// merged set.
			new ExifRewriter().updateExifMetadataLossless(dstJpegImageFile, os, outputSetDest);
			os.close();
			// The temp file replaces the destination only if the delete succeeds; otherwise the
			// finally block discards it.
			if (dstJpegImageFile.delete())
				dstFileTemp.renameTo(dstJpegImageFile);
		} catch (ImageReadException ire) {
			JavaApplication.log(ire);
		} catch (ImageWriteException iwe) {
			JavaApplication.log(iwe);
		} catch (IOException ioe) {
			JavaApplication.log(ioe);
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {}
			if (dstFileTemp != null && dstFileTemp.exists())
				dstFileTemp.delete();
		}
	}

	public static void copyExifData(File infile, File outfile) {
		// The temp path depends only on the input file's hash code, so calls for the same input
		// share it.
		File	tempInfile = new File(OsTools.getTempDir()+"/"+infile.hashCode());
		try {
			// If copying throws, the exception is ignored and outfile is not deleted, but the
			// merge still runs on the temp path.
			FileTools.copyFile(outfile, tempInfile);
			outfile.delete();
		} catch (IOException e1) { }
		mergeExifFrom(infile, tempInfile);
		File taggedInfile = addDefaultExifTags(tempInfile);
		writeIptcFields(taggedInfile,outfile);
		taggedInfile.delete();
	}

	/**
	 * Returns the destination's directory of the same type, creating and adding one if it is
	 * absent. Returns null when adding fails, which makes mergeExifFrom skip that source
	 * directory.
	 */
	private static TiffOutputDirectory findOrAddDirectory(TiffOutputSet outputSet,TiffOutputDirectory srcDir) {
		TiffOutputDirectory outputDir = outputSet.findDirectory(srcDir.type);
		if (outputDir != null)
			return outputDir; // nothing to do
		outputDir = new TiffOutputDirectory(srcDir.type);
		try {
			outputSet.addDirectory(outputDir);
			return outputDir;
		} catch (ImageWriteException e) { }
		return null;
	}

	/**
	 * A file with no metadata or no EXIF block yields an empty output set, so callers always
	 * receive a set.
	 */
	private static TiffOutputSet readOutputSet(File jpegImageFile) throws IOException, ImageReadException, ImageWriteException {
		TiffOutputSet outputSet = null;
		JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(jpegImageFile);
		if (metadata != null) {
			TiffImageMetadata exif = metadata.getExif();
			if (null != exif) {
				outputSet = exif.getOutputSet();
			}
		}
		if (null == outputSet) {
			outputSet = new TiffOutputSet();
		}
		return outputSet;
	}

	private static File addDefaultExifTags(File tempInfile) {
		try {
			JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(tempInfile);
			TiffOutputSet outputSet = metadata.getExif().getOutputSet();
			final TiffOutputDirectory exifDirectory = outputSet.getOrCreateExifDirectory();

			setAsciiField(outputSet, exifDirectory, ExifTagConstants.EXIF_TAG_ARTIST, "abc");
			setAsciiField(outputSet, exifDirectory, ExifTagConstants.EXIF_TAG_COPYRIGHT, "cde");
			setAsciiField(outputSet, exifDirectory, ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION, "shalala");

			File tempInfile2 = new File(tempInfile.getAbsoluteFile() + ".tmp");
			OutputStream os2 = new BufferedOutputStream(new FileOutputStream(tempInfile2));
			new ExifRewriter().updateExifMetadataLossless(tempInfile, os2, outputSet);
			if (tempInfile.delete())
				tempInfile2.renameTo(tempInfile);
			return new File(tempInfile.getAbsolutePath());
		} catch (Exception e) { }
		// Any failure, including a file without EXIF, returns the input file unchanged.
		return tempInfile;
	}

	private static File writeIptcFields(File tempInfile,File imageFile) {
		PhotoshopApp13Data oldImageData = null;
		try {
			JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(tempInfile);
			oldImageData = metadata.getPhotoshop().photoshopApp13Data;
		} catch (Exception e) {
			// Without readable Photoshop APP13 data the lists start empty, so only the three new
			// records are written.
			oldImageData = new PhotoshopApp13Data(new ArrayList(), new ArrayList());
		}
		List list = oldImageData.getRawBlocks();
		List records = oldImageData.getRecords();
		addIptcRecord(records, IPTCConstants.IPTC_TYPE_CAPTION_ABSTRACT, "fli", 2000);
		addIptcRecord(records, IPTCConstants.IPTC_TYPE_HEADLINE, "fla", 256);
		addIptcRecord(records, IPTCConstants.IPTC_TYPE_OBJECT_NAME, "flup", 256);

		PhotoshopApp13Data newData = new PhotoshopApp13Data(records, list);
		try {
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(imageFile));
			// Copies tempInfile's image together with the new APP13 data into imageFile; a failure
			// is logged and imageFile is still returned.
			new JpegIptcRewriter().writeIPTC(tempInfile, bos, newData);
		} catch (Exception ie) {
			JavaApplication.log(ie);
		}
	  return imageFile;
	}

	private static void setAsciiField(TiffOutputSet outputSet, TiffOutputDirectory dir, TagInfo tag, final String value) throws ImageWriteException {
		FieldTypeASCII fieldType = TiffFieldTypeConstants.FIELD_TYPE_ASCII;
		// Encodes the value in the output set's byte order; the field count is the encoded byte
		// length, and removing the tag first keeps a single entry for it.
		byte[] bytes = fieldType.writeData(value, outputSet.byteOrder);
		TiffOutputField field;
		field = new TiffOutputField(tag.tag, tag, fieldType, bytes.length, bytes);
		dir.removeField(tag);
		dir.add(field);
	}
}
