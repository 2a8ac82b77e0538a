package org.op.tools.misc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.op.tools.files.FileTools;
import org.op.tools.logging.Logger;

public class ResourceLoader {

	/**
	 * Returns null when no reader matches or an error occurs. The stream is not closed here.
	 */
	public static BufferedImage getImage(InputStream in) {
		try {
			BufferedImage img = ImageIO.read(in);
			return img;
		} catch (Exception e) {
			Logger.getLogger().log(String.valueOf(in));
			Logger.getLogger().log(e);
			return null;
		}
	}

	/** Transforms read inputStream to a string, using the platform default encoding.
	 * 
	 * @param in
	 * @return
	 */
	public static String getString(InputStream in) {
		try {
			StringWriter writer = new StringWriter();
			// Decodes using the platform default encoding. An error gives an empty string.
			IOUtils.copy(in, writer);
			String theString = writer.toString();
			return theString;
		} catch (Exception e) {
			Logger.getLogger().log(String.valueOf(in));
			Logger.getLogger().log(e);
			return "";
		}
	}

	/**
	 * Stores a resource (via InputStream) to a temporary file.
	 * 
	 * @param in The resource read.
	 * @param fileSuffix The suffix of the temporary file.
	 * @return A temporary file with the resource content or null if an error occurred.
	 */
	public static File saveResourceToTempDir(InputStream in, String fileSuffix) {
		// The finally block closes in on every path, so the caller must not reuse it. Returns null
		// on any failure.
		File file = null;
		OutputStream out = null;
		try {
		    file = FileTools.createTempFile(fileSuffix);
		    out = new FileOutputStream(file);
		    IOUtils.copy(in, out);
		    in.close();
		    out.close();
		    return file;
		} catch (Exception e) {
			return null;
		} finally {
			try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
}
