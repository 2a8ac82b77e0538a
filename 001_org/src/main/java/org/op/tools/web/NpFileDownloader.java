/*
 * Fetches remote content. getImageFromUrl sends a GET through a given or a newly built
 * DefaultHttpClient, buffers the whole body in memory and decodes it with ImageByteArray,
 * returning null on any failure. saveFile copies a URL's stream into a local file with
 * java.net.URL and logs errors instead of throwing them.
 */
package org.op.tools.web;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.op.tools.logging.Logger;

public class NpFileDownloader {

	public static BufferedImage getImageFromUrl(DefaultHttpClient httpClient, String url) {
		BufferedImage result = null;
		HttpResponse response;
		HttpRequestBase httpRequest = null;
		HttpEntity entity = null;

		try {
			httpRequest = new HttpRequestHelper().GetRequest(url, false);
			response = httpClient.execute(httpRequest);
			entity = response.getEntity();

			InputStream is = entity.getContent();

			// The buffer starts at 50 KB and grows to hold the whole body.
			ByteArrayOutputStream out = new ByteArrayOutputStream(51200);
			byte[] buffer = new byte[51200];
			int i;
			while ((i = is.read(buffer)) != -1){
				out.write(buffer, 0, i);
			}
			byte[] image = out.toByteArray();

			is.close();
			out.close();

			result = ImageByteArray.getImage(image);
		}
		catch (Exception e) {
			// Network, read and decode failures all become null, without logging.
			result = null;
		}
		finally
		{
			// Runs only when the request was built; the connection is released and the entity
			// consumed.
			if (httpRequest != null) {
				httpRequest.releaseConnection();
				WebTools.consume(entity);
			}
		}
		return result;
	}

	public static BufferedImage getImageFromUrl(String url) {
		HttpRequestHelper helper = new HttpRequestHelper();
		// A new client is built per call, so no cookies or connections carry over between calls.
		DefaultHttpClient client = helper.getClient();
		return getImageFromUrl(client, url);
	}


	public static void saveFile(String urlPath, String destination)
	{
		try {
			// Uses URL.openStream directly, so no HttpRequestHelper client settings apply.
			InputStream is = (new URL(urlPath)).openStream();
			OutputStream out = new FileOutputStream(destination);

			byte[] buffer = new byte[51200];
			int i;
			while ((i = is.read(buffer)) != -1){
				out.write(buffer, 0, i);
			}

			is.close();
			out.close();
		}
		catch (Exception e) {
			// The caller cannot tell that the copy failed, and a partial file may remain at
			// destination.
			Logger.getLogger().log(e);
		}
	}


}
