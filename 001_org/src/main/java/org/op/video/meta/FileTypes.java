/*
 * Classifies file names by their extension against fixed lists of image and video extensions.
 */
package org.op.video.meta;

import org.op.tools.files.FileTools;
import org.op.tools.misc.ArrayTools;

public class FileTypes {

	public static boolean isImage(String fileName) {
		String ext = FileTools.getExtension(fileName);
		// Lowercasing makes the match case-insensitive, since every list entry is lowercase.
		ext = ext.toLowerCase();
		return ArrayTools.contains(EXT_IMAGE, ext);
	}

	public static final String[] EXT_IMAGE = { "jpg", "jpeg", "png", "bmp", "tif", "tiff"};
	public static final String[] EXT_VIDEO = { "mov", "mp4", "avi", "mp2", "flv", "wmv", "m4v", "m2v", "mp4v", "m2v", "mp2v", "ts", "mts"};

}
