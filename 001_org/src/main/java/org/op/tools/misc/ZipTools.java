/*
 * Extracts a zip archive into a directory and creates the directories it needs. unzip reads the
 * entries in order and checks each resolved path with isInsideRoot before writing anything. File
 * entries are streamed to disk by writeEntry, which reads only up to the end of the current entry.
 */
package org.op.tools.misc;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipTools {

	public static void unzip(String zipPath, String rootPath) throws IOException {

		File root = new File(rootPath);
		if (!root.exists()) {
			root.mkdirs();
		}
		String rootCanonicalPath = new File(rootPath + File.separator).getCanonicalPath();
		ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipPath));
		ZipEntry zipEntry = zipInputStream.getNextEntry();
		while (zipEntry != null) {
			String absoluteEntryPath = rootPath + File.separator + zipEntry.getName();
			if (!isInsideRoot(rootCanonicalPath, absoluteEntryPath)) {
				zipInputStream.close();
				// Extraction stops at the first entry that resolves outside the root. Entries
				// written before it stay on disk.
				throw new IOException("Zip entry is outside of the target directory: " + zipEntry.getName());
			}
			if (!zipEntry.isDirectory())
			{
				zipEntry.getSize();
				// Parent directories are created even when the archive has no directory entries of
				// its own.
				new File(absoluteEntryPath).getParentFile().mkdirs();
				writeEntry(zipInputStream, absoluteEntryPath);
			} else {
				File zipEntryDirectory = new File(absoluteEntryPath);
				zipEntryDirectory.mkdirs();
			}
			
			zipInputStream.closeEntry();
			zipEntry = zipInputStream.getNextEntry();
		}
		zipInputStream.close();
	}
	
	private static boolean isInsideRoot(String rootCanonicalPath, String entryPath) throws IOException {
		String entryCanonicalPath = new File(entryPath).getCanonicalPath();
		// The separator is added to the prefix so that a sibling such as "/out2" does not pass as
		// inside the root "/out".
		String prefix = rootCanonicalPath.endsWith(File.separator) ? rootCanonicalPath : rootCanonicalPath + File.separator;
		return entryCanonicalPath.equals(rootCanonicalPath) || entryCanonicalPath.startsWith(prefix);
	}

	private static void writeEntry(ZipInputStream zipInputStream, String entryName) throws IOException {
		BufferedOutputStream zipEntryBos = new BufferedOutputStream(new FileOutputStream(entryName));
		byte data[] = new byte[4096];
		int count;
		// read returns -1 at the end of the current entry, not at the end of the archive, so the
		// loop writes exactly one file.
		while ((count = zipInputStream.read(data)) != -1) {
			zipEntryBos.write(data, 0, count);
		}
		zipEntryBos.close();		
	}
}
