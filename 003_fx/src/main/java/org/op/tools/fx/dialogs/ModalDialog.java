package org.op.tools.fx.dialogs;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Base of modal dialogs: the subclass names its FXML in a static field FXML
 * and is the controller of it. Call show() on the FX thread.
 */
public abstract class ModalDialog {

	/**
	 * Null until show(), so close() needs show() first; each show() makes a new stage.
	 */
	private Stage stage;

	/** loads the FXML of the subclass and shows it in a modal stage */
	public void show() {
		Parent root;
		try {
			// getField finds only a public field, and get(null) needs it to be static; a relative
			// path resolves against the subclass's package.
			FXMLLoader loader = new FXMLLoader(getClass().getResource((String) getClass().getField("FXML").get(null)));
			loader.setController(this);
			root = loader.load();
		} catch (IOException | ReflectiveOperationException e) {
			// A missing field or an unreadable FXML ends in IllegalStateException.
			throw new IllegalStateException("Cannot load the dialog " + getClass().getName(), e);
		}
		stage = new Stage();
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setScene(new Scene(root));
		stage.setOnShown(e -> doWhenDialogOpen());
		stage.show();
	}

	/** called when the dialog has opened */
	protected void doWhenDialogOpen() {
	}

	public void close() {
		stage.close();
	}
}
