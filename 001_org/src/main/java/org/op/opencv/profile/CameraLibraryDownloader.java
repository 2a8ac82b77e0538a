/*
 * Fetches calibration and camera XML in the background and stores both as options when both parse
 * and either differs from what is stored. beginDownload queues one task on a named pool executor
 * that makes both GET requests in turn and then calls finish. finish runs on that worker thread
 * and notifies observersFinished whether or not anything was stored.
 */
package org.op.opencv.profile;

import java.util.ArrayList;

import org.op.opencv.XmlTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.web.HttpRequestHelper;

public class CameraLibraryDownloader {
	public ArrayList<Delegs.VoidObserver> observersFinished = new ArrayList<>();

	private String calibsXml = null;
	private String camsXml = null;
	private boolean newData = false;

	public void beginDownload(){
		NpThreadPool.getInstance().getExecutor("CameraLibraryDownloader", 1).execute(new Runnable(){
			@Override
			public void run(){
				HttpRequestHelper helper = new HttpRequestHelper();
				calibsXml = helper.executeGetRequest(JavaApplication.getApp().getString("urldownloadcalibrations"));

				helper = new HttpRequestHelper();
				camsXml = helper.executeGetRequest(JavaApplication.getApp().getString("urldownloadcameras"));

				finish();
			}
		});
	}

	protected void finish(){
		// Save into settings.
		if(XmlTools.isValidXml(calibsXml) && XmlTools.isValidXml(camsXml)){
			// A null option becomes the text "null", which valid XML never equals, so that case
			// always stores.
			String camsCurXml = String.valueOf(MiscDataStore.getInstance().getOption(DownloadedCameras.OPTID_DL_CAMS));
			String calibsCurXml = String.valueOf(MiscDataStore.getInstance().getOption(DownloadedCameras.OPTID_DL_CALIBS));
			if(!calibsXml.equals(calibsCurXml) || !camsXml.equals(camsCurXml)){
				MiscDataStore.getInstance().setOption(DownloadedCameras.OPTID_DL_CAMS, camsXml);
				MiscDataStore.getInstance().setOption(DownloadedCameras.OPTID_DL_CALIBS, calibsXml);
				newData = true;
			}
		}
		for(Delegs.VoidObserver obs : observersFinished)
			obs.invoke();
	}

	public String getCalibs(){
		return calibsXml;
	}

	public String getCams(){
		return camsXml;
	}

	/**
	 * Stays true once any download has stored data; nothing resets it.
	 */
	public boolean isNewData(){
		return newData;
	}
}
