/*
 * Fetches images either asynchronously, on a 50-thread executor with clients from a static
 * 50-client pool, or synchronously with a fresh client per try. The asynchronous path passes each
 * result to ImageDownloadedObservers and retries on exceptions up to five attempts.
 */
package org.op.tools.web;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.apache.http.impl.client.DefaultHttpClient;
import org.op.tools.logging.Logger;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.NpThreadPool;


public class HttpImageDownloader {

	protected static final String THREADPOOLNAME = "org.op.tools.web.HttpImageDownloader";
	protected static final int THREADPOOLSIZE = 50;

	/**
	 * Static, so every instance draws from the same 50 clients.
	 */
	private static HttpClientPool clientPool = new HttpClientPool(THREADPOOLSIZE);

	public ArrayList<Delegs.ImageObserver> ImageDownloadedObservers = new ArrayList<Delegs.ImageObserver>();

	private int retries = 5;
	/**
	 * url and retries are overwritten by each beginGetImageFromUrl call, so one instance should
	 * run one download at a time.
	 */
	private String url;

	public void beginGetImageFromUrl(String url) {
		this.url = url;
		retries = 5;
		NpThreadPool.getInstance().getExecutor(THREADPOOLNAME, THREADPOOLSIZE).execute(new Runnable() {
			@Override
			public void run() {
				runDownload();
			}
		});
	}

	private void runDownload() {
		DefaultHttpClient client = null;
		try {
			client = clientPool.aquireClient();
			// NpFileDownloader returns null instead of throwing on its own failures, so observers
			// can receive null and no retry happens in that case.
			BufferedImage img = NpFileDownloader.getImageFromUrl(client, url);
			for (Delegs.ImageObserver obs : ImageDownloadedObservers)
				obs.invoke(img);
		}
		catch (Exception ex) {
			Logger.getLogger().log(ex);
			// give the client back before the retry takes another
			clientPool.releaseClient(client);
			// Nulling it keeps the finally block from releasing the same client twice, because
			// releaseClient ignores null.
			client = null;
			// retries starts at 5, giving at most five attempts.
			if (--retries > 0)
				runDownload();
		}
		finally {
			clientPool.releaseClient(client);
		}
	}

	public BufferedImage getImageFromUrl(String url) {
		return fetchImage(url, 5);
	}

	/**
	 * Only exceptions that escape NpFileDownloader cost a retry; a null result is returned at
	 * once.
	 */
	private static BufferedImage fetchImage(String url, int retriesLeft) {
		while (retriesLeft > 0) {
			try {
				return NpFileDownloader.getImageFromUrl(url);
			}
			catch (Exception ex) {
				Logger.getLogger().log(ex);
				retriesLeft--;
			}
		}
		return null;
	}

}
