package org.op.tools.fx.controls.popover;

import java.util.HashSet;
import java.util.Set;

import javafx.scene.Node;

import org.controlsfx.control.PopOver;

/** creates PopOvers and knows which of them are open (use on the FX thread) */
public class PopOverCreator {

	/**
	 * A plain HashSet, touched only from the showing listeners on the FX thread.
	 */
	private static final Set<PopOver> openPops = new HashSet<PopOver>();

	/** a PopOver showing content, counted by hasOpenPops() while it is shown */
	public static PopOver createPopOver(Node content) {
		PopOver pop = new PopOver(content);
		// The set holds a PopOver only while it is showing; a hidden one is dropped.
		pop.showingProperty().addListener((obs, was, showing) -> {
			if (showing) {
				openPops.add(pop);
			} else {
				openPops.remove(pop);
			}
		});
		return pop;
	}

	/** @return true while a PopOver made here is open */
	public static boolean hasOpenPops() {
		return !openPops.isEmpty();
	}
}
