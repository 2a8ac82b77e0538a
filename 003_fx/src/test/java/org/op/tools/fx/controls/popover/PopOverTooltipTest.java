/*
 * Checks when PopOverTooltip opens and closes on mouse enter and exit, using a Label tooltip on a
 * button in a real window. Each check runs on the FX thread through FxTestSupport.run, while
 * Thread.sleep on the test thread leaves the FX thread free for delayed closing. The timings show
 * that leaving closes the tooltip after 250 to 1150 ms, that coming back cancels it, and that an
 * open PopOver from PopOverCreator stops it opening.
 */
package org.op.tools.fx.controls.popover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;
import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.fx.FxTestSupport;
import org.op.tools.fx.FxTools;

public class PopOverTooltipTest {

	static class LabelTooltip extends PopOverTooltip {
		/**
		 * No initialiser on purpose: if the super constructor calls getPopOverNode, an initialiser
		 * would reset the label afterwards.
		 */
		Label label;

		LabelTooltip(Node parent) {
			super(parent);
		}

		@Override
		protected Node getPopOverNode() {
			label = new Label();
			return label;
		}

		@Override
		public void setText(String text) {
			label.setText(text);
		}

		/**
		 * Checks the window holding the label, null-safe for a tooltip that was never shown.
		 */
		boolean shown() {
			return label.getScene() != null && label.getScene().getWindow() != null && label.getScene().getWindow().isShowing();
		}
	}

	private Button slider;
	private LabelTooltip tip;

	@BeforeClass
	public static void startFx() {
		FxTestSupport.start();
	}

	/** a slider stand-in in a window, its mouse enter wired to a tooltip as the program does */
	private void openWindow() throws Exception {
		FxTestSupport.run(() -> {
			slider = new Button("slider");
			tip = new LabelTooltip(slider);
			tip.setText("strength 42");
			slider.setOnMouseEntered(e -> tip.handleSliderMouseEntered());
			Stage stage = new Stage();
			stage.setScene(new Scene(new StackPane(slider), 300, 200));
			stage.show();
		});
	}

	@Test
	public void testShowOnEnterHideOnExit() throws Exception {
		openWindow();
		FxTestSupport.run(() -> {
			// Shown is asserted in the same FX run, so the tooltip must open synchronously from
			// the event.
			FxTools.generateMouseEnter(slider);
			assertTrue(tip.shown());
			assertEquals("strength 42", tip.label.getText());
		});
		Thread.sleep(100);
		FxTestSupport.run(() -> tip.handleSliderMouseExited());
		Thread.sleep(500);
		FxTestSupport.run(() -> assertFalse(tip.shown()));
	}

	@Test
	public void testQuickPassesAndOtherPopOvers() throws Exception {
		openWindow();
		// leaving right after entering closes it only after a delay, in the background
		FxTestSupport.run(() -> {
			tip.handleSliderMouseEntered();
			tip.handleSliderMouseExited();
		});
		// Still open after 250 ms, closed after 1150 ms in all: the close delay lies between.
		Thread.sleep(250);
		FxTestSupport.run(() -> assertTrue(tip.shown()));
		Thread.sleep(900);
		FxTestSupport.run(() -> assertFalse(tip.shown()));

		// coming back within that delay keeps it open
		FxTestSupport.run(() -> {
			tip.handleSliderMouseEntered();
			tip.handleSliderMouseExited();
			// The second enter must cancel the close the exit started.
			tip.handleSliderMouseEntered();
		});
		Thread.sleep(1100);
		FxTestSupport.run(() -> {
			assertTrue(tip.shown());
			// Closed so the next part starts with the tooltip hidden; the sleep lets that close
			// finish.
			tip.closePopTooltip();
		});
		Thread.sleep(500);

		// never opens while another PopOver is open
		PopOver[] other = new PopOver[1];
		FxTestSupport.run(() -> {
			other[0] = PopOverCreator.createPopOver(new Label("other"));
			other[0].show(slider);
			// The other PopOver is open, so entering must not show the tooltip.
			tip.handleSliderMouseEntered();
			assertFalse(tip.shown());
			other[0].hide();
		});
		// After hide, the showing listener has removed the other PopOver, and entering opens the
		// tooltip again.
		Thread.sleep(500);
		FxTestSupport.run(() -> {
			tip.handleSliderMouseEntered();
			assertTrue(tip.shown());
		});
	}
}
