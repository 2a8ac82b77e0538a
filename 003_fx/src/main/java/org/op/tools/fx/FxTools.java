package org.op.tools.fx;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.op.tools.threading.ThreadTools;

/** small JavaFX helpers */
public class FxTools {

	/** fires a mouse-entered event at the centre of the node */
	public static void generateMouseEnter(Node node) {
		Bounds b = node.getBoundsInLocal();
		double x = b.getMinX() + b.getWidth() / 2;
		double y = b.getMinY() + b.getHeight() / 2;
		// localToScreen is null when the node is not in a shown window; the screen point then
		// falls back to 0,0.
		Point2D screen = node.localToScreen(x, y);
		if (screen == null) {
			screen = Point2D.ZERO;
		}
		// Fired straight at the node, so handlers run at once on the calling thread; no button, no
		// clicks and no modifiers.
		Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_ENTERED, x, y, screen.getX(), screen.getY(),
				MouseButton.NONE, 0, false, false, false, false, false, false, false, false, false, false, null));
	}

	/** runs background in a worker thread, then afterOnFxThread on the FX thread */
	public static void runInWorker(Runnable background, Runnable afterOnFxThread) {
		ThreadTools.runInThread(new Runnable() {
			@Override
			public final void run() {
				// If background throws, afterOnFxThread is never posted.
				background.run();
				Platform.runLater(afterOnFxThread);
			}
		});
	}
}
