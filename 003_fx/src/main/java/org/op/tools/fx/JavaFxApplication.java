package org.op.tools.fx;

import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.dialogs.ExceptionDialog;

/** the JavaFX kind of JavaApplication: starts the JavaFX toolkit (unless TESTRUN) and shows its messages in JavaFX */
public abstract class JavaFxApplication extends JavaApplication {
	/** set by tests before the app is created: the toolkit is not started */
	public static boolean TESTRUN = false;

	public JavaFxApplication() {
		super();
		// Platform.startup throws if the toolkit already runs, so tests that start it themselves
		// set TESTRUN first.
		if (!TESTRUN) {
			Platform.startup(() -> {});
		}
	}

	/** shows the message in a modal alert on the JavaFX thread and waits until it is closed */
	public void showMessage(AlertType type, String message) {
		// Under TESTRUN no alert is shown; the message only goes to the log.
		if (TESTRUN) {
			log(message);
			return;
		}
		FutureTask<Void> task = new FutureTask<>(() -> {
			Alert alert = new Alert(type, message);
			alert.setHeaderText(getAppName());
			alert.showAndWait();
		}, null);
		// On the FX thread the task runs inline: posting it and waiting in get() would block the
		// very thread that must run it.
		if (Platform.isFxApplicationThread()) {
			task.run();
		} else {
			Platform.runLater(task);
		}
		try {
			// Blocks the caller until the alert is closed; failures are logged, not thrown.
			task.get();
		} catch (Exception e) {
			log(e);
		}
	}

	@Override
	public void showRunningInstanceError() {
		showMessage(AlertType.ERROR, getLabel("cinstancerunning"));
	}

	/** the exception dialog, whose Report sends the log */
	@Override
	protected void showUncaughtErrorMessage(Throwable t) {
		Runnable show = () -> {
			ExceptionDialog dialog = new ExceptionDialog();
			dialog.setData(t);
			dialog.show();
		};
		// Unlike showMessage, this does not wait for the dialog to close.
		if (Platform.isFxApplicationThread()) {
			show.run();
		} else {
			Platform.runLater(show);
		}
	}

	@Override
	protected void setCustomLookAndFeel() throws Exception {
		// JavaFX needs no Swing look and feel
	}
}
