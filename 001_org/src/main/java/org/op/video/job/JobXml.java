/*
 * Converts a job's filter parts, output settings and cut sections to an XML string and back.
 * getSettings builds the text by joining tags, with appendPartSettings writing one element per
 * filter part both at job level and inside each section. parseSettings reads that layout through a
 * DOM parser and hands each element to applyPartNode or to the output and section branches. A
 * default stands in for any missing or unreadable value, so the tag names written and read must
 * stay identical.
 */
package org.op.video.job;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.jobparts.JobPartFlicker;
import org.op.video.job.jobparts.JobParts;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Handles loading settings from XML and exporting settings to XML */
public class JobXml
{
	/**
	 * The trailing newline puts each closed element on its own line, since elementWithValue also
	 * ends with this.
	 */
	private static String closeTag(String tagName)
	{
		return "</" + tagName + ">\n";
	}
	
	/**
	 * Searches only direct children and returns the first whose name matches ignoring case, or
	 * null. A "strength" under jpNoise therefore never clashes with one under jpSharpen.
	 */
	private static Node findChildNode(Node parent, String nodeName)
	{
		NodeList children = parent.getChildNodes();
		for (int i=0; i<children.getLength(); i++)
		{
			if (children.item(i).getNodeName().equalsIgnoreCase(nodeName))
				return children.item(i);
		}
		return null;
	}
	
	/**
	 * Any failure gives false: a missing child makes child null, and an empty element has no text
	 * node. parseBoolean is true only for "true" in any case, so "yes" also reads as false.
	 */
	private static boolean getBooleanChild(Node parent, String nodeName)
	{
		Node child = findChildNode(parent, nodeName);
		try
		{
			return Boolean.parseBoolean(child.getChildNodes().item(0).getNodeValue().trim());
		} 
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The text is trimmed first, so " 1.5\n" gives 1.5. A missing element or text such as "abc"
	 * yields defaultValue.
	 */
	private static double getDoubleChild(Node parent, String nodeName, double defaultValue)
	{
		Node child = findChildNode(parent, nodeName);
		try
		{
			return Double.parseDouble(child.getChildNodes().item(0).getNodeValue().trim());
		} 
		catch (Exception e)
		{
			return defaultValue;
		}
	}
	
	/**
	 * parseInt rejects decimals, so "85.0" falls back to defaultValue just like a missing element.
	 */
	private static int getIntChild(Node parent, String nodeName, int defaultValue)
	{
		Node child = findChildNode(parent, nodeName);	
		try
		{
			return Integer.parseInt(child.getChildNodes().item(0).getNodeValue().trim());
		} 
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	/**
	 * Reads only the first child node's text. It gives "" when the element is missing or empty,
	 * because item(0) is then null and the exception is caught.
	 */
	private static String getStringChild(Node parent, String nodeName)
	{
		Node child = findChildNode(parent, nodeName);
		try
		{
			return child.getChildNodes().item(0).getNodeValue().trim();
		} 
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Text nodes have null attributes and elements without the attribute return null from
	 * getNamedItem. Both end in the catch and count as disabled.
	 */
	private static boolean readEnabledAttr(Node part)
	{
		try
		{
			String str = part.getAttributes().getNamedItem("enabled").getNodeValue();
			return Boolean.parseBoolean(str);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	private static String openTag(String tagName)
	{
		return "<" + tagName + ">\n";
	}
	
	private static String openTagWithAttr(String tagName, String attributeName, Object attributeValue)
	{
		// The value is wrapped in double quotes, e.g. openTagWithAttr("jpColor", "enabled", true)
		// gives <jpColor enabled="true">.
		return "<" + tagName + " " + attributeName + "=\"" + String.valueOf(attributeValue) + "\">\n";
	}
	
	private static String elementWithValue(String tagName, Object value)
	{
		// Writes the value on one line, e.g. elementWithValue("quality", 85) gives
		// <quality>85</quality> followed by a newline.
		return "<" + tagName + ">" + String.valueOf(value) + closeTag(tagName);
	}
	
	/** Export JobPart to XML */
	private static void appendPartSettings(JobParts jp, StringBuilder sb)
	{
		// Each part becomes an element named after its field and carries an enabled attribute.
		// These names must match the branches in applyPartNode, or the part is skipped when read.
		sb.append(openTagWithAttr("jpColor", "enabled", jp.jpColor.isEnabled()));
		sb.append(elementWithValue("saturation", jp.jpColor.getSaturation()));
		sb.append(elementWithValue("levelsLow", jp.jpColor.getLevelsLow()));
		sb.append(elementWithValue("levelsMid", jp.jpColor.getLevelsMid()));
		sb.append(elementWithValue("levelsHigh", jp.jpColor.getLevelsHigh()));
		sb.append(elementWithValue("temp", jp.jpColor.getTemp()));
		sb.append(elementWithValue("tint", jp.jpColor.getTint()));
		sb.append(elementWithValue("exposure", jp.jpColor.getExposure()));
		sb.append(closeTag("jpColor"));

		sb.append(openTagWithAttr("jpFisheye", "enabled", jp.jpFisheye.isEnabled()));
		// The camera is stored by display name, or as the text "null" when none is set. On
		// reading, that name is looked up through CameraLibrary.
		if (jp.jpFisheye.getCamera() != null)
			sb.append(elementWithValue("camera", jp.jpFisheye.getCamera().getDisplayName()));
		else
			sb.append(elementWithValue("camera", "null"));
		sb.append(elementWithValue("strength", jp.jpFisheye.getStrength()));
		sb.append(closeTag("jpFisheye"));

		sb.append(openTagWithAttr("jpFlipH", "enabled", jp.jpFlipH.isEnabled()));
		sb.append(closeTag("jpFlipH"));

		sb.append(openTagWithAttr("jpFlipV", "enabled", jp.jpFlipV.isEnabled()));
		sb.append(closeTag("jpFlipV"));

		sb.append(openTagWithAttr("jpNoise", "enabled", jp.jpNoise.isEnabled()));
		sb.append(elementWithValue("denoisedevice", jp.jpNoise.getDenoiseDevice()));
		sb.append(elementWithValue("strength", jp.jpNoise.getStrength()));
		sb.append(closeTag("jpNoise"));

		sb.append(openTagWithAttr("jpRotate", "enabled", jp.jpRotate.isEnabled()));
		sb.append(elementWithValue("angle", jp.jpRotate.getAngle()));
		sb.append(elementWithValue("x", jp.jpRotate.getCropRect().x));
		sb.append(elementWithValue("y", jp.jpRotate.getCropRect().y));
		sb.append(elementWithValue("w", jp.jpRotate.getCropRect().w));
		sb.append(elementWithValue("h", jp.jpRotate.getCropRect().h));
		sb.append(closeTag("jpRotate"));

		sb.append(openTagWithAttr("jpShake", "enabled", jp.jpShake.isEnabled()));
		// The sensitivity is stored under the tag "strength", and applyPartNode reads it back from
		// that same tag.
		sb.append(elementWithValue("strength", jp.jpShake.getSensitivity()));
		sb.append(elementWithValue("nrframes", jp.jpShake.getSmoothNrFrames()));
		sb.append(elementWithValue("adaptive", jp.jpShake.isAdaptiveCrop()));
		sb.append(closeTag("jpShake"));

		sb.append(openTagWithAttr("jpSharpen", "enabled", jp.jpSharpen.isEnabled()));
		sb.append(elementWithValue("strength", jp.jpSharpen.getStrength()));
		sb.append(closeTag("jpSharpen"));

		sb.append(openTagWithAttr("jpFlicker", "enabled", jp.jpFlicker.isEnabled()));
		sb.append(elementWithValue("thresh", jp.jpFlicker.getThreshold()));
		sb.append(elementWithValue("window", jp.jpFlicker.getWindow()));
		sb.append(closeTag("jpFlicker"));

		sb.append(openTagWithAttr("jpEffect", "enabled", jp.jpEffect.isEnabled()));
		sb.append(elementWithValue("effect", jp.jpEffect.getEffectName()));
		sb.append(closeTag("jpEffect"));
	}

	/** Export job and its cut sections details to string */
	public String getSettings(Job job)
	{
		JobParts jp = job.getJobParts();
		OutputSettings as = job.getOutputSettings();

		StringBuilder sb = new StringBuilder();
		// Part elements sit directly under the job root, next to output and sections.
		// parseSettings depends on this by passing every root child to applyPartNode.
		sb.append(openTag("job"));

		appendPartSettings(jp, sb);

		sb.append(openTag("output"));
		// The interlaced flag belongs to the job but is stored in output, where parseSettings
		// reads it back.
		sb.append(elementWithValue("interlaced", job.isInterlaced()));
		sb.append(elementWithValue("format", as.getFormat()));
		sb.append(elementWithValue("quality", as.getQuality()));
		sb.append(elementWithValue("width", as.getOutWidth()));
		sb.append(elementWithValue("height", as.getOutHeight()));
		sb.append(elementWithValue("speed", as.getOutSpeed()));
		sb.append(elementWithValue("changespeed", as.isChangeSpeed()));
		sb.append(elementWithValue("remaudio", as.isRemoveAudio()));
		sb.append(elementWithValue("sectionsindiv", as.isExportSectionsIndividually()));
		sb.append(closeTag("output"));

		sb.append(openTag("sections"));
		for (CutSection cutSection : job.getCutSections().getList())
		{
			sb.append(openTag("section"));
			sb.append(elementWithValue("start", cutSection.getStartFrame()));
			sb.append(elementWithValue("end", cutSection.getEndFrame()));
			sb.append(elementWithValue("enabled", cutSection.isEnabled()));
			sb.append(elementWithValue("overridefilters", cutSection.isOverrideJobParts()));
			// Each section's own parts are nested inside its section element, so on reading they
			// go to that section's JobParts and not the job's.
			appendPartSettings(cutSection.getJobParts(), sb);
			sb.append(closeTag("section"));
		}
		sb.append(closeTag("sections"));

		sb.append(closeTag("job"));
		return sb.toString();
	}
	
	/** Apply settings stored in node to settings (Filters) */
	private static void applyPartNode(Node part, JobParts settings)
	{
		// The enabled attribute is read before the name is checked. Names with no branch, such as
		// text nodes, output, sections or start, change nothing, so callers can pass any node. The
		// match here is case-sensitive, unlike the child lookup.
		boolean enabled = readEnabledAttr(part);
		String name = part.getNodeName();
		if (name.equals("jpColor"))
		{
			settings.jpColor.setEnabled(enabled);
			// Missing values fall back to saturation 1 and to exposure, temperature and tint 0.
			settings.jpColor.setSaturation(getDoubleChild(part, "saturation", 1d));
			settings.jpColor.setExposure(getDoubleChild(part, "exposure", 0d));
			settings.jpColor.setTemp(getIntChild(part, "temp", 0));
			settings.jpColor.setTint(getIntChild(part, "tint", 0));
			settings.jpColor.setLevels(
					getDoubleChild(part, "levelsLow", 0d),
					getDoubleChild(part, "levelsMid", 0d),
					getDoubleChild(part, "levelsHigh", 0d)
					);
		}
		else if (name.equals("jpFisheye"))
		{
			settings.jpFisheye.setEnabled(enabled);
			String camName = getStringChild(part, "camera");
			// Whatever the lookup returns goes to setCamera unchecked, including for the "null" or
			// empty name.
			Camera cam = CameraLibrary.getInstance().getCameraByDisplayName(camName);
			settings.jpFisheye.setCamera(cam);
			double val = getDoubleChild(part, "strength", 1);
			settings.jpFisheye.setStrength(val);
		}
		else if (name.equals("jpFlipH"))
		{
			settings.jpFlipH.setEnabled(enabled);
		}
		else if (name.equals("jpFlipV"))
		{
			settings.jpFlipV.setEnabled(enabled);
		}
		else if (name.equals("jpNoise"))
		{
			settings.jpNoise.setEnabled(enabled);
			settings.jpNoise.setDenoiseDevice(getStringChild(part, "denoisedevice"));
			settings.jpNoise.setStrength(getDoubleChild(part, "strength", 0d));
		}
		else if (name.equals("jpRotate"))
		{
			settings.jpRotate.setEnabled(enabled);
			settings.jpRotate.setAngle(getDoubleChild(part, "angle", 0));
			double x = getDoubleChild(part, "x", 0);
			double y = getDoubleChild(part, "y", 0);
			// The crop defaults to x 0, y 0, w 1, h 1, so a missing rect becomes (0,0,1,1).
			double w = getDoubleChild(part, "w", 1);
			double h = getDoubleChild(part, "h", 1);
			Rectangle4d rect = new Rectangle4d(x, y, w, h);
			settings.jpRotate.setCropRect(rect);
		}
		else if (name.equals("jpShake"))
		{
			settings.jpShake.setEnabled(enabled);
			settings.jpShake.setSensitivity(getDoubleChild(part, "strength", 0d));
			settings.jpShake.setSmoothNrFrames(getDoubleChild(part, "nrframes", 0d));
			settings.jpShake.setAdaptiveCrop(getBooleanChild(part, "adaptive"));
		}
		else if (name.equals("jpSharpen"))
		{
			settings.jpSharpen.setEnabled(enabled);
			settings.jpSharpen.setStrength(getDoubleChild(part, "strength", 0d));
		}
		else if (name.equals("jpFlicker"))
		{
			settings.jpFlicker.setEnabled(enabled);
			// Missing window or threshold values fall back to the JobPartFlicker default
			// constants.
			settings.jpFlicker.setWindow(getIntChild(part, "window", JobPartFlicker.DEFAULT_WINDOW));
			settings.jpFlicker.setThreshold(getIntChild(part, "thresh", JobPartFlicker.DEFAULT_THRESH));
		}
		else if (name.equals("jpEffect"))
		{
			settings.jpEffect.setEnabled(enabled);
			settings.jpEffect.setEffectName(getStringChild(part, "effect"));
		}		
	}

	/** Parse settings from string and apply settings to job */
	public void parseSettings(Job job, String settings)
	{
		try
		{
			// disable persistence while the settings are applied
			job.setEnablePersistance(false);
			
			// get root
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// A settings string that contains a DOCTYPE fails to parse. The exception reaches the
			// outer catch and is logged, and no setting is applied.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(StringTools.getInputStream(settings));
			Node root = doc.getDocumentElement();

			// apply values
			NodeList rootChildren = root.getChildNodes();
			// Root children include whitespace text nodes, which pass harmlessly through every
			// branch below.
			for (int i = 0; i < rootChildren.getLength(); i++)
			{
				Node rootItem = rootChildren.item(i);
				// The empty catch limits a failure to the current root element: settings applied
				// before the exception stay, and later root elements are still read.
				try
				{
					applyPartNode(rootItem, job.getJobParts());

					String itemName = rootItem.getNodeName();
					if (itemName.equals("output"))
					{
						job.setInterlaced(getBooleanChild(rootItem, "interlaced"));
						job.getOutputSettings().setFormat(getStringChild(rootItem, "format"));
						// A missing quality gives 85. Missing width and height keep the original
						// frame size, and a missing speed gives 1.
						job.getOutputSettings().setQuality(getIntChild(rootItem, "quality", 85));
						int w = getIntChild(rootItem, "width", (int) job.getOriginalSize().width);
						int h = getIntChild(rootItem, "height", (int) job.getOriginalSize().height);
						job.getOutputSettings().setOutSize(w, h);
						job.getOutputSettings().setChangeSpeed(getBooleanChild(rootItem, "changespeed"));
						job.getOutputSettings().setOutSpeed(getDoubleChild(rootItem, "speed", 1));
						job.getOutputSettings().setRemoveAudio(getBooleanChild(rootItem, "remaudio"));
						job.getOutputSettings().setCutSectionsExportIndividually(getBooleanChild(rootItem, "sectionsindiv"));
					}
					else if (itemName.equals("sections"))
					{
						// Existing sections are dropped only when a sections element is present,
						// even an empty one. If it is absent, the current sections remain.
						job.getCutSections().clear();
						NodeList sectionItems = rootItem.getChildNodes();
						for (int si = 0; si < sectionItems.getLength(); si++)
						{
							Node sectionItem = sectionItems.item(si);
							if (sectionItem.getNodeName().equals("section"))
							{
								int start = getIntChild(sectionItem, "start", 0);
								// A missing start gives frame 0 and a missing end gives the job's
								// frame count, so a bare section spans the whole video. Enabled
								// and override read as false when absent.
								int end = getIntChild(sectionItem, "end", job.getFramesCount());
								boolean enabled = getBooleanChild(sectionItem, "enabled");
								boolean override = getBooleanChild(sectionItem, "overridefilters");

								CutSection cutSection = new CutSection(job);
								cutSection.setStartFrame(start);
								cutSection.setEndFrame(end);
								cutSection.setEnabled(enabled);
								cutSection.setOverrideJobParts(override);

								NodeList partItems = sectionItem.getChildNodes();
								for (int pi = 0; pi < partItems.getLength(); pi++)
								{
									Node partItem = partItems.item(pi);
									// Children such as start and end reach applyPartNode too, but
									// only the part elements change the section's settings.
									applyPartNode(partItem, cutSection.getJobParts());
								}
								
								// A section is added only after its parts are applied. An
								// exception inside one skips it and all remaining sections through
								// the inner catch.
								job.getCutSections().add(cutSection);
							}
						}
					}
				}
				catch (Exception e) { }
			}
		} 
		catch (Exception e1)
		{
			// Setup or parse failures are logged and the job keeps its previous settings. The
			// finally block still restores persistence.
			JavaApplication.log(e1);
		}
		finally
		{
			// re-enable persistence
			job.setEnablePersistance(true);
		}
	}	
}
