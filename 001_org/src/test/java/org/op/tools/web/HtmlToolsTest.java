/*
 * Checks HtmlTools' lookups on one page: inner HTML of a tag found by id or class, its text with
 * tags removed, an attribute of a tag found by id, the value of a select's selected option, and
 * tag removal on a fragment.
 */
package org.op.tools.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlToolsTest {

    @Test
    public void readsTagsAttributesSelectionsAndText() {
        String html = "<html><body><div id=\"a\"><b>bold</b> text</div><span class=\"c\">x</span>"
                + "<a id=\"l\" href=\"http://h/p\">link</a>"
                + "<select id=\"s\"><option value=\"1\">one</option><option selected value=\"2\">two</option></select></body></html>";
        assertEquals("<b>bold</b> text", HtmlTools.getTagInnerHtmlById(html, "div", "a"));
        assertEquals("x", HtmlTools.getTagInnerHtmlByClass(html, "span", "c"));
        // The text keeps the space between bold and text once the b tags are gone.
        assertEquals("bold text", HtmlTools.getTagText(html, "div", "a"));
        assertEquals("http://h/p", HtmlTools.getValueOfAttribute(html, "a", "l", "href"));
        // The option with the bare selected attribute wins, giving 2, not the first option's 1.
        assertEquals("2", HtmlTools.getValueOfSelection(html, "s"));
        assertEquals("bold text", HtmlTools.removeHtmlTags("<b>bold</b> text"));
    }
}
