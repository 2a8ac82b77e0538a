/*
 * Holds the process-wide camera list and finds the profile that fits a photo. The single instance
 * is built when the class loads. The bundled calibration XML is parsed into a map by id, then the
 * camera XML becomes one Camera per lens, linked to its calibration. Downloaded and user entries
 * can be set later, and both changes notify observers.
 */
package org.op.opencv.profile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.op.opencv.calibration.CalibData;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.ListTools;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.opencv.core.Size;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CameraLibrary {
	private static CameraLibrary instance = new CameraLibrary();
	public static CameraLibrary getInstance() {
		return instance;
	}
	public List<Delegs.VoidObserver> observersUserCamerasListChanged = new ArrayList<>();

	private final List<Camera> cameras;

	private final List<Camera> userCameras;

	private CameraLibrary() {
		cameras = new ArrayList<>();
		userCameras = new ArrayList<>();
		// Calibrations load first because each lens entry in the camera XML looks up its
		// calibration by id.
		HashMap<String, CalibData> calibs = loadCalibs(
			CameraLibrary.class.getResourceAsStream("/org/op/opencv/res/calibrations.xml"));
		loadCams(calibs,
			CameraLibrary.class.getResourceAsStream("/org/op/opencv/res/cameras.xml"), cameras);
	}

	/**
	 * Reads only built-in and downloaded cameras, matching those whose lower-cased id occurs
	 * anywhere in the trimmed, lower-cased name. A focal match wins first, then a size match, then
	 * any match, with the longest id winning in each group. For "abc ii", the ids "abc" and "abc
	 * ii" both match and "abc ii" wins. An empty name gives null.
	 */
	public Camera getCamera(String cam, Size size, double focal){
		List<Camera> byCamAndSize, byCamAndSizeAndFocal, byCam;
		byCamAndSize = new ArrayList<>();
		byCamAndSizeAndFocal = new ArrayList<>();
		byCam = new ArrayList<>();
		boolean hasCam = false;
		cam = cam.toLowerCase().trim();
		if(cam.length() > 0)
			for(Camera c : cameras){
				String thisCam = c.getCamera().toLowerCase();
				if(cam.startsWith(thisCam) || cam.contains(thisCam)){
					hasCam = true;
					byCam.add(c);
					if(c.hasFocal(focal))
						byCamAndSizeAndFocal.add(c);
					if(c.hasSize(size))
						byCamAndSize.add(c);
				}
			}
		// Longest camera names first.
		Comparator<Camera> comp = new Comparator<Camera>() {
		    @Override
			public int compare(Camera o1, Camera o2){
		    	int l1 = o1.getCamera().length();
		    	int l2 = o2.getCamera().length();
		    	// Negating sorts by descending id length; Collections.sort is stable, so ids of
		    	// equal length keep file order.
		    	return -1 * new Integer(l1).compareTo(new Integer(l2));
		    }
		};
    	Collections.sort(byCam, comp);
    	Collections.sort(byCamAndSizeAndFocal, comp);
    	Collections.sort(byCamAndSize, comp);
		if(!hasCam)
			return null;
		if(byCamAndSizeAndFocal.size() > 0)
			return byCamAndSizeAndFocal.get(0);
		if(byCamAndSize.size() > 0)
			return byCamAndSize.get(0);
		return byCam.get(0);
	}

	/**
	 * Returns the first camera, built-ins before user ones, whose lower-cased id is a prefix of
	 * cam and whose lens equals lens ignoring case; cam is not trimmed here.
	 */
	public Camera getCamera(String cam, String lens){
		cam = cam.toLowerCase();
		for(Camera c : getCameras())
			if(cam.startsWith(c.getCamera().toLowerCase()) &&
					c.getLens().equalsIgnoreCase(lens))
				return c;
		return null;
	}

	public Camera getCameraByDisplayName(String name){
		if(name != null){
			// Removes the "reccamera" label text first, so a name shown with that label still
			// matches.
			name = name.replace(JavaApplication.getLabel("reccamera"), "").trim();
			for(Camera c : getCameras())
				if(c != null && c.getDisplayName().trim().equalsIgnoreCase(name))
					return c;
		}
		return null;
	}

	/**
	 * Built-in names come first, ordered by ListTools.sortByFirstChar, then user names ordered by
	 * ListTools.sort; null cameras are skipped.
	 */
	public List<String> getCameraDisplayNamesSorted(){
		List<String> list = new ArrayList<>();
		for(Camera c : cameras)
			if(c != null)
				list.add(c.getDisplayName());
		ListTools.sortByFirstChar(list);
		List<String> temp = new ArrayList<>();
		for(Camera c : userCameras)
			if(c != null)
				temp.add(c.getDisplayName());
		ListTools.sort(temp);
		List<String> result = new ArrayList<>();
		result.addAll(list);
		result.addAll(temp);
		return result;
	}

	public List<Camera> getCameras(){
		// A fresh list each call, so callers can change it without touching the library's lists.
		List<Camera> list = new ArrayList<>();
		list.addAll(cameras);
		list.addAll(userCameras);
		return list;
	}

	private static double parseCoverage(Node cur){
		try{
			// If the attribute is missing, getNamedItem returns null and the lookup throws; the
			// error is logged and 1 is returned.
			String s = cur.getAttributes().getNamedItem("coverage").getNodeValue();
			return StringTools.parseDouble(s);
		}
		catch(Exception e){
			JavaApplication.log(e);
			return 1d;
		}
	}

	private static double[] parseFocals(Node cur){
		try{
			String s = cur.getAttributes().getNamedItem("focals").getNodeValue();
			// Semicolon-separated, so "24;35;50" gives {24, 35, 50}; a missing attribute or a bad
			// number yields null.
			String[] fl = s.split(";");
			double[] focals = new double[fl.length];
			for(int i = 0; i < fl.length; i ++)
				focals[i] = StringTools.parseDouble(fl[i]);
			return focals;
		}
		catch(Exception e){}
		return null;
	}

	private static String[] parseSizes(Node cur){
		try{
			String s = cur.getAttributes().getNamedItem("sizes").getNodeValue();
			String[] sizes = s.split(";");
			return sizes;
		}
		catch(Exception e){}
		return null;
	}

	// Builds a parser that does not resolve external entities or DTDs.
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		// If the parser rejects a feature, ParserConfigurationException reaches the caller's
		// catch, and nothing is loaded.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	// Reads the calibration data from XML, keyed by calibration id.
    public HashMap<String, CalibData> loadCalibs(InputStream is) {
    	// Any exception, including one bad number, discards the whole map without logging; a
    	// repeated id keeps the later entry.
    	try{
	    	HashMap<String, CalibData> calibs = new HashMap<>();
	    	DocumentBuilder docBuilder = newDocumentBuilder();
	        Document doc = docBuilder.parse(is);
	        Element el = doc.getDocumentElement();
	        NodeList list = el.getElementsByTagName("calibration");
	        for(int i = 0; i < list.getLength(); i ++){
	        	Node cur = list.item(i);
	        	HashMap<String, Double> values = new HashMap<>();
	        	String id = parseCalibrationNode(cur, values);
	        	CalibData c = new CalibData(values);
	        	calibs.put(id, c);
	        }
	        return calibs;
    	}
    	catch(Exception e){}
    	return new HashMap<>();
    }

    public void loadCams(HashMap<String, CalibData> calibs, InputStream is, List<Camera> list) {
    	// A failure such as a missing attribute stops parsing and is logged, but cameras already
    	// added stay in list.
    	try{
	    	DocumentBuilder docBuilder = newDocumentBuilder();
	        Document doc = docBuilder.parse(is);
	        Element el = doc.getDocumentElement();
	        NodeList camList = el.getElementsByTagName("camera");
	        for(int i = 0; i < camList.getLength(); i ++){
	        	Node cur = camList.item(i);
	        	String camera = cur.getAttributes().getNamedItem("id").getNodeValue();
	        	String camDisplay = cur.getAttributes().getNamedItem("display").getNodeValue();
	        	String sizeW = cur.getAttributes().getNamedItem("w").getNodeValue();
	        	String sizeH = cur.getAttributes().getNamedItem("h").getNodeValue();
	        	Size sensor = new Size(Double.parseDouble(sizeW), Double.parseDouble(sizeH));

	        	NodeList lensList = cur.getChildNodes();
	        	for(int c = 0; c < lensList.getLength(); c ++){
	        		cur = lensList.item(c);
	        		// Whitespace text nodes between lens elements have no attributes and are
	        		// skipped.
	        		if(!cur.hasAttributes())
	        			continue;
	        		String lens = cur.getAttributes().getNamedItem("id").getNodeValue();
	        		String lensDisplay = cur.getAttributes().getNamedItem("display").getNodeValue();

	        		String calibId = cur.getAttributes().getNamedItem("calibrationid").getNodeValue();
	        		CalibData calib = calibs.get(calibId);

	        		double coverage = parseCoverage(cur);
	            	Camera cam = new Camera(camera, lens, sensor, coverage,
	            			camDisplay, lensDisplay, calib);
	        		cam.setFocals(parseFocals(cur));
	        		cam.setSizes(parseSizes(cur));
	        		list.add(cam);
	        	}
	        }
    	}
    	catch(Exception e){JavaApplication.log(e);}
    }

    /**
     * Puts each child element that has content into calibs by tag name, so <k>1.5</k> adds k
     * mapped to 1.5, and returns the id attribute of root. A non-numeric value throws.
     */
    public String parseCalibrationNode(Node root, HashMap<String, Double> calibs){
    	String id = root.getAttributes().getNamedItem("id").getNodeValue();
    	NodeList list = root.getChildNodes();
        for(int i = 0; i < list.getLength(); i ++){
        	Node cur = list.item(i);
        	if(cur.hasChildNodes()){
        		String key = cur.getNodeName();
        		String valStr = cur.getFirstChild().getNodeValue();
        		double val = Double.parseDouble(valStr);
        		calibs.put(key, val);
        	}
        }
        return id;
    }

	/**
	 * Removes built-in cameras equal to a downloaded one, then appends every downloaded camera, so
	 * each downloaded entry replaces its counterpart.
	 */
	public void setCamsDownloaded(List<Camera> camsDownloaded){
		List<Camera> toRem = new ArrayList<>();
		for(Camera c : cameras)
			if(camsDownloaded.contains(c))
				toRem.add(c);
		cameras.removeAll(toRem);
		cameras.addAll(camsDownloaded);
		notifyObservers();
	}

	public void setCamsUser(List<Camera> camsUser){
		userCameras.clear();
		userCameras.addAll(camsUser);
		notifyObservers();
	}

	private void notifyObservers(){
		for(Delegs.VoidObserver obs : observersUserCamerasListChanged)
			obs.invoke();
	}
}
