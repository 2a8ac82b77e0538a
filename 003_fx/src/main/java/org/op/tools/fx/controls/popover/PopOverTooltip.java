package org.op.tools.fx.controls.popover;

import com.sun.javafx.stage.FocusUngrabEvent;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;

import org.controlsfx.control.PopOver;
import org.op.tools.fx.FxTools;
import org.op.tools.threading.ThreadTools;

/**
 * Similar to a tooltip but much more controllable.
 * 
 * Since it is convenient to show a PopOver after we
 * have moved the mouse onto another slider, we apply a short
 * delay since otherwise at moving the mouse from one slider to another
 * we could get a "flicker", means displaying the tooltip
 * of the right slider and then short later closing it 
 * again when we also process the "slider loses mouse captured"
 * message. 
 *
 */
public abstract class PopOverTooltip {

	/**
	 * Time in ms after showing during which the PopOver counts as shown recently
	 */
	public static final int POPDELAY = 50;
	
	/**
	 * Time of last open
	 */
	private long lastShowTime = 0;

	private boolean mouseInside = false;

	/**
	 * getPopOverNode() runs from a field initializer, before any subclass constructor body, so
	 * implementations must not rely on their own instance fields being set yet.
	 */
	private Node popNode = getPopOverNode();
	private PopOver popOver = new PopOver(popNode);
	private Node parentNode;

	Node nodeToPressWhenClosing = null;

	/**
	 * @param parent node the PopOver is shown at
	 */
	public PopOverTooltip(Node parent) {
		this.parentNode = parent;

		popOver.setArrowLocation(PopOver.ArrowLocation.RIGHT_CENTER);
		popOver.setCornerRadius(3);		
		popNode.setStyle("-fx-padding:5;");
		popOver.setDetachable(false);
		popOver.setAutoHide(false);		
		
		popOver.addEventHandler(Event.ANY, new EventHandler<Event>(){
			
			 @Override public final void handle(Event event) {
				 if (event.getEventType() == FocusUngrabEvent.FOCUS_UNGRAB) {
					 if (nodeToPressWhenClosing != null) {
						 // The field is cleared before the synthetic mouse enter, so each stored
						 // node gets at most one enter per set call, even if that enter triggers
						 // another ungrab.
						 Node tempNode = nodeToPressWhenClosing;
						 nodeToPressWhenClosing = null;
						 FxTools.generateMouseEnter(tempNode);
					 }
				 }
			 }	 
		});		
	}
	
	
	public void closePopTooltip() {
		popOver.hide();
	}
	
	/**
	 * This method must be implemented for creating the
	 * node which will be displayed in the popover
	 * @return the node shown in the popover
	 */
	protected abstract Node getPopOverNode ();
	
	/**
	 * Method to call when mouse entered the associated slider
	 */
	public void handleSliderMouseEntered() {
		
		// Returning before mouseInside is set leaves it false, so a pending delayed close from
		// this tooltip still goes ahead.
		if (PopOverCreator.hasOpenPops()) {
			// never open a popover when another PopOver is open yet!
			return;
		}
		
		mouseInside = true;
		if (!isShownRecently()) {
			// open the PopOver unless it was shown just a moment ago
			closePopTooltip();
			popOver.show(parentNode);
			lastShowTime = System.currentTimeMillis();
		}		
	}
	
	/**
	 * Method to call when mouse leaves the associated slider
	 */
	public void handleSliderMouseExited() {
		
		mouseInside = false;
		if (!isShownRecently()) {
			// if PopOver is already open since long 
			// close it when mouse is moved away from the slider  
			closePopTooltip();
			return;
		}
		
		// An exit within POPDELAY of showing is treated as a flicker: wait 500 ms and close only
		// if no enter came in meanwhile.
		FxTools.runInWorker(new Runnable() {
			@Override
			public final void run() {
				ThreadTools.sleep(500);
			}
		}, new Runnable() {
			@Override
			public final void run() {
				if (!mouseInside) {
					closePopTooltip();
				}
			}
		});
	}
	
	/**
	 * @return true if the PopOver was opened recently by
	 * handleSliderMouseEntered(), false otherwise
	 */
	private boolean isShownRecently() {
		// lastShowTime starts at 0, so the first check is always false. Shown at t: exit at t+30
		// defers the close; exit at t+80 closes at once.
		if ((System.currentTimeMillis() - lastShowTime) < POPDELAY) { 
			// the PopOver was opened 'just now' e.g. received the slider
			// mouse enter a few milliseconds ago.
			return true;
		}
		
		return false;
	}
	
	public void setNodeToPressWhenClosing(Node ntp) {
		nodeToPressWhenClosing  = ntp;
	}
	
	/**
	 * Sets the text shown in the popover.
	 * 
	 * @param text 
	 */
	public abstract void setText(String text);

	
}
