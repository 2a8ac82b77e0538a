/*
 * Picks the FFmpeg binary to download for the running platform: each getter checks Windows first
 * (then 64-bit, then 32-bit) and then macOS, and returns the matching constant or URL. The URLs
 * append a platform path to a base string read from the application's resources. The save location
 * joins the folder of the application's data base path with the platform's file name.
 */
package org.op.video.processor.ffmpeg;

import org.op.tools.app.JavaApplication;
import org.op.tools.application.OsTools;
import org.op.tools.files.FileTools;

/**
 *
 * Infos for Download
 */
public class FfMpegDownload {
  public static final String URL_ID_DOWNLOAD = "urldownloadffmpeg";

  public static final String MD5_WIN_32 = "cb6eed48fc533ba7d37bf680e099e775";
  public static final String MD5_WIN_64 = "2162e503fa3157ff302b3d3461dad44d";
  public static final String MD5_MAC = "47060d31eaae35e621f05ae4c98c1818";

  public static final String APPNAME_WIN = "ffmpeg.exe";
  public static final String APPNAME_MAC = "ffmpeg";

  public static final int SIZE_WIN_64 = 31560000;
  public static final int SIZE_WIN_32 = 28760000;
  public static final int SIZE_MAC = 7600000;

  /**
   * Returns the Md5 of the application, based on the operating system.
   * 
   * @return md5
   */
  public static String getMd5() {
    String md5 = null;

    // Returns null on any other system, and also on Windows when neither isX64 nor isX86 holds.
    if (OsTools.isOsWindows()) {
      if (OsTools.isX64())
        md5 = MD5_WIN_64;
      else if (OsTools.isX86())
        md5 = MD5_WIN_32;
    }
    else if (OsTools.isOsMac()) {
      md5 = MD5_MAC;
    }

    return md5;
  }

  /**
   * Returns the save location, based on the operating system.
   * 
   * @return save location
   */
  public static String getSaveLocation() {
    String saveloc = null;

    // The file name is appended directly to what FileTools.getPath returns, with no separator
    // added here.
    String fpath = FileTools.getPath(JavaApplication.getApp().getDataBasePath());

    if (OsTools.isOsWindows()) {
      saveloc = fpath + APPNAME_WIN;
    }
    else {
      // Every non-Windows system, not only macOS, gets the name without an extension.
      saveloc = fpath + APPNAME_MAC;
    }

    return saveloc;
  }

  /**
   * Returns the Size of the application, based on the operating system.
   * 
   * @return size
   */
  public static int getSize() {
    // Stays 0 in the same unmatched cases in which getMd5 returns null.
    int size = 0;

    if (OsTools.isOsWindows()) {
      if (OsTools.isX64())
        size = SIZE_WIN_64;
      else if (OsTools.isX86())
        size = SIZE_WIN_32;
    }
    else if (OsTools.isOsMac()) {
      size = SIZE_MAC;
    }

    return size;
  }

  public static String getUrl() {
    String url = null;
    if (OsTools.isOsWindows()) {
      if (OsTools.isX64())
        url = getUrlWin64();
      else if (OsTools.isX86())
        url = getUrlWin32();
    }
    else if (OsTools.isOsMac()) {
      url = getUrlMacOs();
    }
    return url;
  }

  public static String getUrlMacOs() {
    // The base string is concatenated as is. macOS downloads an archive, while both Windows
    // variants download the executable itself.
    return JavaApplication.getApp().getString(URL_ID_DOWNLOAD) + "macos/ffmpeg.zip";
  }

  public static String getUrlWin32() {
    return JavaApplication.getApp().getString(URL_ID_DOWNLOAD) + "win32/ffmpeg.exe";
  }

  public static String getUrlWin64() {
    return JavaApplication.getApp().getString(URL_ID_DOWNLOAD) + "win64/ffmpeg.exe";
  }

}
