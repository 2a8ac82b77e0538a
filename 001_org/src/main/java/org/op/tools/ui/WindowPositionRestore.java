package org.op.tools.ui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.HashMap;

import javax.swing.JFrame;

import org.op.tools.db.options.UiOptionsStore;
import org.op.tools.misc.StringTools;
import org.op.tools.threading.ThreadTools;

/**
 * Static helpers that store and restore window bounds as UiOptions entries keyed by an option id.
 */
public class WindowPositionRestore {

	/**
	 * Pending bounds per option id. A later save for the same id overwrites the entry before the
	 * delayed write picks it up.
	 */
	private static HashMap<Integer, Rectangle> windowBounds = new HashMap<Integer, Rectangle>();
	
	/**
	 * Loads a saved window bounds from UiOptions.
	 * @param uiOptionId The identifier
	 * @return Rectangle containing boundaries obtained from UIOptions database or a default of 1280x768 at 0, 0.
	 */
	public static Rectangle loadSavedWindowBounds(int uiOptionId) {

		Rectangle ret = null;
		String str = null;
		if ((str = UiOptionsStore.getInstance().getOption(uiOptionId)) != null ) {
			ret = StringTools.parseRectangle(str);
		}
		// Used both when no option is stored and when the stored text does not parse.
		if (ret == null) { ret = new Rectangle(0, 0, 1280, 768); }
		return ret;

	}

	/**
	 * Saves the bounds of the specified window to a UiOptions.
	 * @param wnd The window object.
	 * @param optionId Identifier of the option holding the window boundaries.
	 */
	public static void saveWindowBounds(final Window wnd, final int optionId) {
		// Hidden windows are skipped, so their bounds never replace the stored ones.
		if (!wnd.isVisible()) return;
		
		Rectangle wndBounds = wnd.getBounds();
		windowBounds.put(optionId, wndBounds);

		// Delay write
		SwingTools.executeInSwingWorker(new Runnable() {
			
			@Override
			public final synchronized void run() {
				// Every save starts a worker that waits one second. The first worker to wake
				// writes the newest bounds and removes the entry, so later workers for that id
				// find nothing and a burst of moves ends in few writes.
				ThreadTools.sleep(1000);
				if (windowBounds.containsKey(optionId)) {
					Rectangle wndBounds = windowBounds.get(optionId);
					UiOptionsStore.getInstance().setOption(optionId, StringTools.toString(wndBounds));
					windowBounds.remove(optionId);
				}
			}
			
		});

	}
	
	/**
	 * Tries to set the size and location of the window. If the given bounds cover nearly the whole screen
	 * then the window will be maximized.
	 * @param wnd The window object.
	 * @param lastDimensions The last dimensions of the window.
	 */
	public static void setWindowBounds(Window wnd, Rectangle lastDimensions) {
		try {

			// If the maximum size is set in the options, but the extended state is not set to maximized then they 
			// probably want the application to run in full screen mode !
			Rectangle wndBounds = lastDimensions;
			Dimension screensize = SwingTools.getScreenSize();
			
			// Bounds within 100 pixels of the screen size and starting at or above-left of (1, 1)
			// count as maximized. On a 1920x1080 screen that needs a width of at least 1820 and a
			// height of at least 980.
			if (wndBounds.width >= screensize.width-100 && wndBounds.height >= screensize.height - 100
					&& wndBounds.x <= 1 && wndBounds.y <= 1) {
				
				if (wnd instanceof JFrame) {
					JFrame frm = (JFrame)wnd;
					frm.setExtendedState(frm.getExtendedState() | JFrame.MAXIMIZED_BOTH);
				} else { // If frame is a dialog or unknown, then screen size -150 at 50, 50
					// This changes the caller's Rectangle in place. On a 1920x1080 screen the
					// window becomes 1770x930 at (50, 50).
					wndBounds.x = 50;
					wndBounds.y = 50;
					wndBounds.height = screensize.height-150;
					wndBounds.width = screensize.width-150;
					wnd.setBounds(wndBounds);
				}
			} else {
				wnd.setBounds(wndBounds);
			}
			
		} catch(Exception ex) {
			// Keep the current bounds
		}
	}
	
}
