package org.op.opencv.profile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.opencv.calibration.CalibData;
import org.op.opencv.XmlTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;

public class DownloadedCameras
{
	/**
	 * Keys under which the downloaded camera and calibration XML are kept in MiscDataStore.
	 */
	public static final int	OPTID_DL_CAMS	= 220120151;
	public static final int	OPTID_DL_CALIBS	= 220120152;

	/**
	 * Loads the already stored downloaded cams and calibs, then begins downloading new ones asynchronously.
	 * Reloads the cameras when the download brought new data.
	 */
	public void beginDownloadCameras()
	{
		// Load what is already stored
		loadCameras();

		// -> reload if new data comes
		final CameraLibraryDownloader downloader = new CameraLibraryDownloader();
		// Runs when the download finishes, so stored data is reloaded only after it has been
		// replaced.
		downloader.observersFinished.add(new Delegs.VoidObserver(){

			@Override
			public final void invoke()
			{
				downloadFinished(downloader);
			}
		});
		downloader.beginDownload();
	}	
	
	// ##################################
	
	protected void downloadFinished(CameraLibraryDownloader downloader)
	{
		JavaApplication.log("camera profiles downloaded, new data: " + downloader.isNewData());
		// Without new data the cameras loaded at start stay as they are.
		if (downloader.isNewData())	{
			loadCameras();
		}
		
	}
	
	
	// ##################################
	// Load cameras from internal storage (downloaded camera library data)
	
	public synchronized void loadCameras()
	{
		// Synchronized because the first load and the reload from the download callback can both
		// call this.
		final String camsXml = MiscDataStore.getInstance().getOption(OPTID_DL_CAMS);
		final String calibsXml = MiscDataStore.getInstance().getOption(OPTID_DL_CALIBS);
		// Both documents must be valid XML; otherwise the downloaded cameras are left unchanged.
		if(XmlTools.isValidXml(calibsXml) && XmlTools.isValidXml(camsXml)){
			
			// Create calibs hashmap
			InputStream stream = StringTools.getInputStream(calibsXml);
			// Calibs are parsed first because loadCams resolves cameras against this map.
			HashMap<String, CalibData> _calbs = CameraLibrary.getInstance().loadCalibs(stream);
			
			// Create cams list
			List<Camera> cams = new ArrayList<Camera>();			
			stream = StringTools.getInputStream(camsXml);
			CameraLibrary.getInstance().loadCams(_calbs, stream, cams);
			
			// Set as downloaded cameras of the CameraLibrary
			CameraLibrary.getInstance().setCamsDownloaded(cams);
		}
		
	}

}
