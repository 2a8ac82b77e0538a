package org.op.tools.web;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlTools {


	/**
	 * Undoes common escaping in scraped text; a null value throws.
	 */
	public static String fixHtml(String value) {
		String result = value;


		// Turns the three-character sequence backslash, quote, quote into one double quote.
		result = result.replace("\\\"\"", "\"");

		result = result.replace("'", "'");

		// Two passes undo double escaping: "&amp;amp;" becomes "&amp;" and then "&".
		result = result.replace("&amp;", "&");
		result = result.replace("&amp;", "&");

		// Named and numeric entities are decoded next, for example "&eacute;" to "é".
		result = StringEscapeUtils.unescapeHtml3(result);
		result = StringEscapeUtils.unescapeHtml4(result);

		return result;
	}


    /**
     * Builds an id selector such as "div#main" from tag "div" and id "main". Returns null on a
     * null argument or when nothing matches.
     */
    private static Element selectElement(String html, String tag, String tagName) {
        Element result = null;

        if (html != null && tag != null && tagName != null) {

            Document doc = Jsoup.parse(html);

            // Only the first match in document order is used.
            Element e = doc.select(tag + "#" + tagName).first();

            if (e != null) {
                result = e;
            }
        }

        return result;
    }

    public static String getTagInnerHtmlByClass(String html, String tag, String tagClass) {
        String result = "";

        if (html != null && tag != null && tagClass != null) {

            // The "." separator yields a class selector, for example "span.price".
            Element e = selectElement(html, tag, ".", tagClass);

            if (e != null) {
                result = e.html();
            }
        }

        return result;
    }

    /**
     * Tag, separator and value are joined verbatim, so the separator must be CSS syntax such as
     * "." or "#".
     */
    private static Element selectElement(String html, String tag, String attr, String attribute) {
        Element result = null;

        if (html != null && tag != null && attribute != null) {

            Document doc = Jsoup.parse(html);

            Element e = doc.select(tag + attr + attribute).first();

            if (e != null) {
                result = e;
            }
        }

        return result;
    }

    public static String getTagInnerHtmlById(String html, String tag, String Id) {
        String result = "";

        if (html != null && tag != null && Id != null) {

            Element e = selectElement(html, tag, Id);

            if (e != null) {
                result = e.html();
            }
        }

        return result;
    }

    public static String getTagText(String html, String tag, String Id) {
        String result = "";

        if (html != null && tag != null && Id != null) {
            Element e = selectElement(html, tag, Id);
            // text() gives the element's combined text with tags stripped.
            if (e != null) result = e.text();
        }

        return result;
    }

    public static String getValueOfAttribute(String html, String tag, String Id, String Value) {
        String result = "";

        if (html != null && tag != null && Id != null && Value != null) {

            Element e = selectElement(html, tag, Id);

            if (e != null) {
                // jsoup's attr returns an empty string when the attribute is absent.
                result = e.attr(Value);
            }
        }

        return result;
    }

    public static String getValueOfSelection(String html, String selectTag) {
        String result = "";

        if (html != null && selectTag != null) {

            // Example: "country" becomes "select#country > option", which matches only the direct
            // option children.
            String tagstring = "select#" + selectTag + " > option";
            Document doc = Jsoup.parse(html);

            Elements choices = doc.select(tagstring);

            if (choices != null) {
                for (Element elem : choices) {

                    // The first option that has a selected attribute wins; with none, the result
                    // stays empty rather than falling back to the first option.
                    if (elem.hasAttr("selected")) {
                        result = elem.attr("value");
                        break;
                    }
                }
            }

        }

        return result;
    }

    public static String removeHtmlTags(String html) {
        // The reluctant match stops at the first ">", so "<b>x</b>" gives "x". "." does not cross
        // newlines, so tags split over lines remain.
        return html.replaceAll("\\<.*?>", "");
    }
}
