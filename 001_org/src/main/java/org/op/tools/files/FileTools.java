package org.op.tools.files;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class FileTools {

    /** the extension without the dot */
    public static String getExtension(String fileName) {
        return FilenameUtils.getExtension(fileName);
    }

    public static void copyFile(File src, File dest) throws IOException {
        FileUtils.copyFile(src, dest);
    }

    /** the name with extension, without the folder */
    public static String getFileName(String path) {
        return FilenameUtils.getName(path);
    }

    /** the parent folder with a trailing separator */
    public static String getPath(String path) {
        // getAbsoluteFile resolves relative names, so a bare file name still has a parent folder.
        File parent = new File(path).getAbsoluteFile().getParentFile();
        return parent.getPath() + File.separator;
    }

    public static File createTempFile(String ext) {
        try {
            return File.createTempFile("tmp", "." + ext);
        } catch (IOException e) {
            // If the temp file cannot be created, this returns a name from the nanosecond clock
            // without creating the file.
            return new File(System.getProperty("java.io.tmpdir"), "tmp" + System.nanoTime() + "." + ext);
        }
    }

    public static void renameFile(String from, String to) {
        new File(from).renameTo(new File(to));
    }

    public static String getFileSizeMb(String path) {
        // Locale.US keeps the dot as the decimal separator. 1572864 bytes gives "1.5 MB", and a
        // missing file gives "0.0 MB".
        return String.format(Locale.US, "%.1f MB", new File(path).length() / 1024.0 / 1024.0);
    }

    /** the new extension is given without the dot */
    public static String replaceExtension(String path, String ext) {
        return FilenameUtils.removeExtension(path) + "." + ext;
    }

    /** inserts the text before the extension */
    public static String appendToName(String path, String text) {
        String ext = FilenameUtils.getExtension(path);
        // A path without an extension gets no trailing dot: "a/b" with "_1" gives "a/b_1".
        return FilenameUtils.removeExtension(path) + text + (ext.isEmpty() ? "" : "." + ext);
    }

    /** a path that does not exist yet: appends _1, _2, ... to the name */
    public static String makeSureDoesNotExist(String path) {
        String result = path;
        for (int i = 1; new File(result).exists(); i++) {
            // Each try appends to the original path, so names go a_1, a_2 and never a_1_2.
            result = appendToName(path, "_" + i);
        }
        return result;
    }
}
