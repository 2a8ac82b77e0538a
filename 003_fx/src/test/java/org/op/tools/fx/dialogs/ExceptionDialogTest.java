/*
 * Exercises ExceptionDialog's OK and Report buttons and JavaFxApplication.showMessage called on
 * the FX thread. TestApp is a minimal JavaFxApplication whose one string is the error-report URL,
 * pointed at a local HttpServer that records each POST body. FxTestSupport starts the toolkit
 * once, so TestApp is always built with TESTRUN true to skip a second Platform.startup.
 */
package org.op.tools.fx.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.Test;
import org.op.tools.app.ILabelProvider;
import org.op.tools.app.license.BasicLicenseManager;
import org.op.tools.fx.FxTestSupport;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.logging.Logger;

import com.sun.net.httpserver.HttpServer;

public class ExceptionDialogTest {

	/** the app object ExceptionDialog reads the report URL and the log from */
	static class TestApp extends JavaFxApplication {
		/**
		 * Static, as the test sets it before the app exists; initStringMap copies it under
		 * STR_ID_URL_ERROR.
		 */
		static String urlError;
		@Override protected void initStringMap() { stringMap.put(STR_ID_URL_ERROR, urlError); }
		@Override protected void initMisc() {}
		@Override protected void loadProperties() {}
		@Override public String getDataBasePath() { return null; }
		@Override public String getDbFileName() { return null; }
		@Override public BasicLicenseManager getLicenseManager() { return null; }
		@Override public String getEdition() { return ""; }
		@Override public int getSettingInt(String key) { return 0; }
		@Override public ILabelProvider getLabelProvider() { return null; }
		@Override public String getAppName() { return "ExceptionDialogTest"; }
		@Override public String getAppVersion() { return "1.0"; }
		@Override public URL getAppIconUrl() { return null; }
		@Override protected void onShutDown() {}
	}

	@BeforeClass
	public static void startFx() {
		FxTestSupport.start();
	}

	/**
	 * setData comes before show, both on the FX thread, and the dialog is open when this returns.
	 */
	private static ExceptionDialog open(Throwable t) throws Exception {
		ExceptionDialog d = new ExceptionDialog();
		FxTestSupport.run(() -> {
			d.setData(t);
			d.show();
		});
		return d;
	}

	private static Stage stageOf(ExceptionDialog d) {
		// ModalDialog keeps its stage private, so the stage is reached through the text area's
		// scene.
		return (Stage) d.fxTxtErr.getScene().getWindow();
	}

	@Test
	public void testShowAndReport() throws Exception {
		List<String> posts = new CopyOnWriteArrayList<>();
		// Port 0 lets the system choose a free port, read back below for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/report", ex -> {
			posts.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Length -1 means a reply with no body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			TestApp.urlError = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
			JavaFxApplication.TESTRUN = true; // the toolkit runs already
			TestApp app = new TestApp();
			// Logged before any error, so finding this line in the posted body proves Report sends
			// the log, not only the stack trace.
			Logger.getLogger().log("last step before the error: marker 4711");

			// OK closes the dialog and sends nothing
			ExceptionDialog first = open(new IllegalStateException("first failure"));
			FxTestSupport.run(() -> {
				// The text starts with the exception's toString and holds a stack frame from this
				// test.
				assertTrue(first.fxTxtErr.getText().startsWith("java.lang.IllegalStateException: first failure"));
				assertTrue(first.fxTxtErr.getText().contains("at org.op.tools.fx.dialogs.ExceptionDialogTest"));
				assertFalse(first.fxImg.getImage().isError());
				assertEquals(Modality.APPLICATION_MODAL, stageOf(first).getModality());
				assertTrue(stageOf(first).isShowing());
				((Button) first.fxTxtErr.getScene().lookup("#fxBtnOk")).fire();
				// fire runs the handler at once, so the stage is already closed here.
				assertFalse(stageOf(first).isShowing());
			});
			assertTrue(posts.isEmpty());

			// an uncaught error opens the dialog; Report posts the whole log to the urlerror setting and closes it
			app.handleUncaughtException(new RuntimeException("second failure"));
			FxTestSupport.run(() -> {
				// Found by its button id, spelled fxBtnResport as the FXML has it.
				Window w = Window.getWindows().stream().filter(s -> s.isShowing() && s.getScene().lookup("#fxBtnResport") != null).findFirst().get();
				assertTrue(((TextArea) w.getScene().lookup("#fxTxtErr")).getText().contains("second failure"));
				((Button) w.getScene().lookup("#fxBtnResport")).fire();
				assertFalse(w.isShowing());
			});
			// Checked right after the FX run returns, so the post must have reached the server by
			// then.
			assertEquals(1, posts.size());
			assertTrue(posts.get(0).startsWith("error="));
			// The body is error= followed by the URL-encoded log; substring(6) drops the prefix.
			String log = URLDecoder.decode(posts.get(0).substring(6), StandardCharsets.UTF_8);
			assertTrue(log.contains("last step before the error: marker 4711"));
		} finally {
			// In finally, so a failed assertion does not leave the port in use.
			server.stop(0);
		}
	}

	/** a message shown on the JavaFX thread, as from an event handler, returns once the alert is closed */
	@Test(timeout = 30000)
	public void testShowMessageOnFxThread() throws Exception {
		JavaFxApplication.TESTRUN = true; // the toolkit runs already
		TestApp app = new TestApp();
		// False after construction, so showMessage builds a real alert instead of only logging.
		JavaFxApplication.TESTRUN = false;
		try {
			FxTestSupport.run(() -> {
				// Queued first; showAndWait runs a nested event loop, which then runs this and
				// closes the alert, so showMessage returns. A hang hits the 30 s timeout.
				Platform.runLater(() -> List.copyOf(Window.getWindows()).stream().filter(Window::isShowing).forEach(w -> ((Stage) w).close()));
				app.showMessage(AlertType.INFORMATION, "done");
			});
		} finally {
			// Restored so later tests in the JVM build their apps without starting the toolkit.
			JavaFxApplication.TESTRUN = true;
		}
	}
}
