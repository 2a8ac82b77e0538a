/*
 * Downloads a URL to a local file on a background worker and reports progress fractions to
 * observerProgress and one final result to observerFinished: null on success, otherwise the
 * exception. beginDownload clears the cancel flag and hands doDownload to a pool executor named
 * after the class, with size 1. doDownload streams the bytes to disk. It unzips the file when the
 * URL ends in .zip but the path does not, then optionally checks an MD5. On a failure it retries
 * by calling itself. cancel sets a volatile flag that the copy loop and the final cleanup both
 * read.
 */
package org.op.tools.web;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.op.tools.application.OsTools;
import org.op.tools.files.FileTools;
import org.op.tools.general.StreamProcessorError;
import org.op.tools.logging.Logger;
import org.op.tools.misc.StringTools;
import org.op.tools.misc.ZipTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ProcessTools;

public class FileDownloader {

	public static final String EXT_ZIP = ".zip";

	/**
	 * Both observer lists are invoked on the worker thread, once per buffer for progress and once
	 * per download for finish.
	 */
	public List<Delegs.DoubleObserver> observerProgress = new ArrayList<Delegs.DoubleObserver>();
	public List<Delegs.ExceptionObserver> observerFinished = new ArrayList<Delegs.ExceptionObserver>();

	/**
	 * Volatile so that a cancel() from another thread is seen by the worker's copy loop.
	 */
	private volatile boolean cancelled = false;

	public void beginDownload(final String url, final String path, final String md5) {
		// Without a Content-Length header, -1 becomes the size used for progress fractions.
		beginDownload(url, path, md5, -1);
	}

	public void beginDownload(final String url, final String path, final String md5, final int defaultlen) {
		// Reset here so that a cancel from an earlier download does not stop this one.
		cancelled = false;
		NpThreadPool.getInstance().getExecutor(getClass().getName(), 1).execute(new Runnable() {
			@Override
			public void run() {
				// Three retries allow up to four attempts in total.
				doDownload(url, path, md5, 3, defaultlen);
			}
		});
	}

	public void cancel() {
		cancelled = true;
	}

	protected void doDownload(String url, String path, String md5, int retriesLeft, int defaultlen) {
		InputStream bis = null;
		FileOutputStream bos = null;
		try {
			(new File(path)).delete();

			URL url2 = new URL(url);
			URLConnection connection = url2.openConnection();
			int size = defaultlen;
			String rawheader = connection.getHeaderField("Content-Length");
			if (rawheader != null) {
				// A Content-Length header overrides defaultlen.
				size = StringTools.parseInt(rawheader);
			}
			bis = connection.getInputStream();
			bos = new FileOutputStream(path);
			int bufferSize = 100 * 1024;
			byte[] buff = new byte[bufferSize];
			int read;
			int total = 0;
			// The cancel flag is checked after each read, so a cancel takes effect after the
			// current 100 KB buffer is written.
			while ((read = bis.read(buff)) != -1 && !cancelled) {
				bos.write(buff, 0, read);
				total += read;
				// For example, 102400 bytes read of a 409600-byte size reports 0.25.
				notifyProgress(((double) total) / ((double) size));
			}
			// A cancel reports InterruptedException and returns; the finally block then deletes
			// the partial file.
			if (cancelled) {
				notifyFinished(new InterruptedException());
				return;
			}
			// Closed before renaming and hashing so that every written byte is on disk.
			bos.close();

			// Example: URL ending "a.ZIP" with path "/tmp/app" is renamed to "/tmp/app.zip" and
			// extracted into "/tmp". The archive must yield an entry named "app", or the exists
			// check below fails.
			if (url.toLowerCase().endsWith(EXT_ZIP.toLowerCase()) && !path.toLowerCase().endsWith(EXT_ZIP.toLowerCase())) {
				String pathZip = path + EXT_ZIP;
				(new File(pathZip)).delete();
				FileTools.renameFile(path, pathZip);
				String folder = FileTools.getPath(pathZip);
				// On macOS the unzip command runs in the target folder and the extracted item is
				// then opened. Any exception falls back to ZipTools.unzip.
				if (OsTools.isOsMac()) {
					Logger.getLogger().log("unzip mac");
					try {
						ProcessBuilder pb = new ProcessBuilder("unzip", "-o", "-q", (new File(pathZip)).getName());
						pb.directory(new File(folder));
						Process p = ProcessTools.start(pb);
						new StreamProcessorError(p.getErrorStream(), "unzip").start();
						p.waitFor();
						Logger.getLogger().log("unzip result: " + path + " exists=" + (new File(path).exists()));
						ProcessBuilder pb2 = new ProcessBuilder("open", (new File(path)).getName());
						pb2.directory(new File(folder));
						p = ProcessTools.start(pb2);
						p.waitFor();
					}
					catch (Exception ex) {
						Logger.getLogger().log(ex);
						ZipTools.unzip(pathZip, folder);
					}
				}
				else {
					Logger.getLogger().log("unzip non-mac");
					ZipTools.unzip(pathZip, folder);
				}
				(new File(pathZip)).delete();
			}
			// After a zip download, path must name the extracted file; if it is missing, the
			// attempt counts as a failure and is retried.
			if (!(new File(path).exists()))
				throw new IOException("Could not download");
			// A null md5 skips the check, and the hex comparison ignores case.
			if (md5 != null) {
				String md5real = MD5.getMD5(path);
				Logger.getLogger().log("md5 check: should " + md5 + ", is " + md5real);
				if (!md5real.equalsIgnoreCase(md5)) {
					throw new DownloadMd5MismatchException(url);
				}
			}
			notifyFinished(null);
		}
		catch (Exception ex) {
			Logger.getLogger().log(ex);
			// The retry runs inside this catch, so this frame's finally block only runs after the
			// retry returns.
			if (retriesLeft > 0) {
				retriesLeft--;
				Logger.getLogger().log("downloading failed. retries left: " + retriesLeft);
				doDownload(url, path, md5, retriesLeft, defaultlen);
			}
			else {
				Logger.getLogger().log("downloading failed. exiting");
				// Observers only receive the exception from the last attempt.
				notifyFinished(ex);
			}
		}
		finally {
			if (bis != null)
				try { bis.close(); } catch (IOException e) { e.printStackTrace(); }
			if (bos != null)
				try { bos.close(); } catch (IOException e) { e.printStackTrace(); }
			if (cancelled)
				new File(path).delete();
		}
	}

	private void notifyFinished(Exception exception) {
		for (Delegs.ExceptionObserver obs : observerFinished)
			obs.invoke(exception);
	}

	private void notifyProgress(double percentage) {
		for (Delegs.DoubleObserver obs : observerProgress)
			obs.invoke(percentage);
	}

}
