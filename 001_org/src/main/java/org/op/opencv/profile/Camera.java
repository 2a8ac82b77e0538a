/*
 * Describes one camera body and lens pair, with its sensor size, coverage, calibration data and
 * optional focal and size lists that are used to match photos. Two cameras are equal when their
 * camera and lens names match ignoring case. focals and sizes stay null until set, and while null,
 * hasFocal and hasSize return false.
 */
package org.op.opencv.profile;

import org.op.opencv.calibration.CalibData;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.opencv.core.Size;

public class Camera {
	public static final String LENS_CAM_DISPLAY_SEP = " ";
	public static final String UNKNOWN = JavaApplication.getLabel("cunkcam");

	private final CalibData calibData;
	private final String cameraDisplay;
	private final String cameraName;
	private final double coverage;
	private double[] focals = null;
	private final String lensDisplay;
	private final String lensName;
	private String[] sizes = null;
	private final Size sensorSize;

	public Camera(String cameraName, String lens, Size sensor, double coverage, String cameraDisplay, String lensDisplay, CalibData calib){
		this.cameraName = cameraName;
		lensName = lens;
		this.cameraDisplay = cameraDisplay;
		this.lensDisplay = lensDisplay;
		this.sensorSize = sensor;
		this.coverage = coverage;
		this.calibData = calib;
	}

	/**
	 * This constructor leaves sensorSize null, so getSensorSize returns null and toString prints
	 * "Size: null".
	 */
	public Camera(String cameraName, String lens, double coverage, String cameraDisplay, String lensDisplay, CalibData calibData){
		this.cameraName = cameraName;
		lensName = lens;
		this.cameraDisplay = cameraDisplay;
		this.lensDisplay = lensDisplay;
		this.sensorSize = null;
		this.coverage = coverage;
		this.calibData = calibData;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Camera){
			Camera other = (Camera)obj;
			if(other.getCamera().equalsIgnoreCase(cameraName) &&
					other.getLens().equalsIgnoreCase(lensName))
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public CalibData getCalibData(){
		return calibData;
	}

	public String getCamera() {
		return cameraName;
	}

	public double getCoverage() {
		return coverage;
	}

	public String getDisplayName(){
		return cameraDisplay + LENS_CAM_DISPLAY_SEP + lensDisplay;
	}

	public String getLens() {
		return lensName;
	}

	public Size getSensorSize() {
		return sensorSize;
	}

	/**
	 * Matches within one percent either side: for focal 50, any stored value from 49.5 to 50.5
	 * counts.
	 */
	public boolean hasFocal(double focal) {
		if(focals != null){
			for(double f : focals)
				if(f >= focal *.99 && f <= focal * 1.01)
					return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return cameraName.hashCode() + lensName.hashCode();
	}

	/**
	 * Turns size into text with StringTools.toSizeString and compares it, ignoring case, with each
	 * stored entry after trimming, since entries may carry surrounding spaces.
	 */
	public boolean hasSize(Size size) {
		String s = StringTools.toSizeString(size.width, size.height);
		if(sizes != null){
			for(String sz : sizes)
				if(sz.trim().equalsIgnoreCase(s))
					return true;
		}
		return false;
	}

	public void setFocals(double[] focals) {
		this.focals = focals;
	}

	public void setSizes(String[] sizes) {
		this.sizes = sizes;
	}

	@Override
	public String toString() {
		return new StringBuilder("Camera: ").append(cameraName)
				.append(", Lens: ").append(lensName)
				.append(", Size: ").append(sensorSize)
				.toString();
	}
}
