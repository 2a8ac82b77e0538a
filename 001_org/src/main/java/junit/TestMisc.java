/*
 * Exercises helper utilities by printing or asserting their results: number formatting, date
 * parsing with a time-zone change, extraction of values from HTML snippets, listing MAC ids, and
 * version checks reported through an observer. Only testHtmlRegex asserts values; the others fail
 * only if an exception is thrown. testVersionCheck has no @Test annotation, so JUnit does not run
 * it.
 */
package junit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import junit.framework.Assert;

import org.junit.Test;
import org.op.tools.macid.MacId;
import org.op.tools.misc.DateTools;
import org.op.tools.misc.StringTools;
import org.op.tools.misc.VersionCheck;
import org.op.tools.threading.ThreadTools;
import org.op.tools.web.HtmlTools;

public class TestMisc 
{
	private static void printDateConversion(String dateStr) throws ParseException
	{
		// The pattern reads day first, then a 12-hour clock with an AM/PM marker and a zone name,
		// so "07/09/2012 8:14 AM MDT" is 7 September, not 9 July.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy hh:mm a z");
		Date date = sdf.parse(dateStr);
		
		GregorianCalendar gcWithIsTimezone = DateTools.getGcWithIsTimezone();
		// setTime fixes the instant before the zone is changed, so the instant stays the same and
		// only the fields read below are computed in the new zone.
		gcWithIsTimezone.setTime(date);
		gcWithIsTimezone.setTimeZone(TimeZone.getTimeZone("MDT"));
		
		StringBuilder sb = new StringBuilder();
		
		// MONTH is zero-based, so 1 is added; September is read as 8 and printed as 9.
		sb.append(dateStr).append(" = ").append(gcWithIsTimezone.get(Calendar.DAY_OF_MONTH)).append(".").append(gcWithIsTimezone.get(Calendar.MONTH) + 1).append(".").append(gcWithIsTimezone.get(Calendar.YEAR));
		sb.append(" ").append(gcWithIsTimezone.getTimeZone().getID());
		// The same instant is rendered again by the parsing formatter, so the day fields computed
		// in the calendar's zone can be compared with sdf's output.
		sb.append(" = ").append(sdf.format(gcWithIsTimezone.getTime()));
		
		System.out.println(sb.toString());
	}
	
	@Test
	public void test() throws ParseException
	{
		// The value is printed at one, two and three decimals for inspection; nothing is asserted.
		double f = 2.0001;
		System.out.println(StringTools.toString(f, 1));
		System.out.println(StringTools.toString(f, 2));
		System.out.println(StringTools.toString(f, 3));
		
		// 7:15 PM MDT on 6 September is 01:15 UTC on 7 September, so the second input crosses a
		// day boundary when shifted and shows which zone the printed day follows.
		printDateConversion("07/09/2012 8:14 AM MDT");
		printDateConversion("06/09/2012 7:15 PM MDT");
	}
	
	@Test
	public void testHtmlRegex()
	{
		// The first three cases use double, single and no quotes. The missing space between the id
		// and type attributes must not break matching.
		Assert.assertTrue(HtmlTools.getValueOfAttribute("<input id=\"fileID\"type=\"hidden\" name=\"fileID\" value=\"4876869\">", "input", "fileID", "value").equalsIgnoreCase("4876869"));
		Assert.assertTrue(HtmlTools.getValueOfAttribute("<input id='fileID'type=\"hidden\" name=\"fileID\" value='4876869'>", "input", "fileID", "value").equalsIgnoreCase("4876869"));
		Assert.assertTrue(HtmlTools.getValueOfAttribute("<input id='fileID'type=\"hidden\" name=\"fileID\" value=4876869>", "input", "fileID", "value").equalsIgnoreCase("4876869"));
		Assert.assertTrue(HtmlTools.getValueOfAttribute("<input type=\"text\" id=\"name\"  style=\"width: 98%; \" size=\"20\" name=\"name\" value=\"track switch\"   />", "input", "name", "value").equalsIgnoreCase("track switch"));
		Assert.assertTrue(HtmlTools.getValueOfAttribute("<input type=\"text\" id=\"name\"  style=\"width: 98%; \" size=\"20\" name=\"name\" value='track switch'   />", "input", "name", "value").equalsIgnoreCase("track switch"));
		// An unquoted value ends at whitespace, so only "track" is expected here.
		Assert.assertTrue(HtmlTools.getValueOfAttribute("<input type=\"text\" id=\"name\"  style=\"width: 98%; \" size=\"20\" name=\"name\" value=track switch  />", "input", "name", "value").equalsIgnoreCase("track"));
		
		// An empty element and a self-closed element must both yield an empty string, not null,
		// because equalsIgnoreCase is called on the result.
		Assert.assertTrue(HtmlTools.getTagText("<textarea id=\"details\"  style=\"width: 99%; height: 150px; margin-bottom: 10px;\" wrap=\"soft\" name=\"details\" cols=\"\" rows=\"5\">track switch closeup</textarea>", "textarea", "details").equalsIgnoreCase("track switch closeup"));
		Assert.assertTrue(HtmlTools.getTagText("<textarea id=\"details\"  style=\"width: 99%; height: 150px; margin-bottom: 10px;\" wrap=\"soft\" name=\"details\" cols=\"\" rows=\"5\"></textarea>", "textarea", "details").equalsIgnoreCase(""));
		Assert.assertTrue(HtmlTools.getTagText("<textarea id=\"details\"  style=\"width: 99%; height: 150px; margin-bottom: 10px;\" wrap=\"soft\" name=\"details\" cols=\"\" rows=\"5\" />", "textarea", "details").equalsIgnoreCase(""));
		
		// The expected result is the value attribute of the option marked selected, not its
		// display text.
		Assert.assertTrue(HtmlTools.getValueOfSelection("<html><body><select  id=\"SourceMedia\" name=\"SourceMedia\"><option  selected=\"selected\" value=\"Digital\">Digital Source&nbsp</option><option value=\"Film\">Scanned Film Source&nbsp</option></select></body></html>", "SourceMedia").equalsIgnoreCase("Digital"));
	}
	
	@Test
	public void testMacId()
	{
		MacId m = new MacId();
		for(String line : m.getMacIds())
			System.out.println("       " + line);
	}

	public void testVersionCheck()
	{
		VersionCheck vc = new VersionCheck();
		
		// Each check reports back through this observer with the URL, a state code and an info
		// string.
		vc.stateCheckedObservers.add(new VersionCheck.VersionCheckedObserver()
		{
			@Override
			public void invoke(String url, int state, String info)
			{
				System.out.println(url + " = " + state + ", " + info);
			}
		});
		
		// Each call passes a query version and a second version string; the last call repeats an
		// earlier pair.
		vc.beginCheckVersion("http://updates.example/inapp/vc.php?v=0.2.0", "0.2.00");
		
		vc.beginCheckVersion("http://updates.example/inapp/versioncheck.php?v=0.0.00", "0.0.00");
		vc.beginCheckVersion("http://updates.example/inapp/versioncheck.php?v=0.0.01", "0.0.01");
		vc.beginCheckVersion("http://updates.example/inapp/versioncheck.php?v=0.0.12", "0.0.12");
		vc.beginCheckVersion("http://updates.example/inapp/versioncheck.php?v=0.2.00", "0.2.00");
		vc.beginCheckVersion("http://updates.example/inapp/versioncheck.php?v=0.2.01", "0.2.01");
		vc.beginCheckVersion("http://updates.example/inapp/versioncheck.php?v=0.1.10", "0.2.01");
		vc.beginCheckVersion("http://updates.example/inapp/versioncheck.php?v=0.2.00", "0.2.00");
		
		// The method is held open for 10 seconds, so observer callbacks that arrive after
		// beginCheckVersion returns still get printed.
		ThreadTools.sleep(10*1000);
	}
	
}
