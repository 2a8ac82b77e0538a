/*
 * Shows a modal dialog with an error icon and the stack trace of the throwable passed to setData,
 * so setData must come before the dialog opens. The report button posts the logger's full message
 * to the URL stored under "urlerror", then closes the dialog as OK does.
 */
package org.op.tools.fx.dialogs;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;

public class ExceptionDialog extends ModalDialog {
	
	public static final String FXML = "/org/op/tools/fx/dialogs/ExceptionDialogFxml.fxml";
	
	@FXML public ImageView fxImg;
	@FXML public TextArea fxTxtErr;
	@FXML public Button fxBtnResport;
	
	/**
	 * Stays null until setData is called; doWhenDialogOpen reads it to build the trace text.
	 */
	private Throwable throwable = null;

	@Override
	protected void doWhenDialogOpen() {
				
		fxImg.setImage(new Image(getClass().getResourceAsStream("/images/icon_error_red.png")));
		String trace = StringTools.toStringWithStackTrace(throwable);
		fxTxtErr.setText(trace);			
	}
	
	@FXML
	public void fxHandleBtnOk() {
        close();
	}

	@FXML
	public void fxHandleBtnReport() {
		
		String url = JavaApplication.getApp().getString("urlerror");
		String message = JavaApplication.getApp().getLogger().getFullMessage();
		HttpRequestHelper helper = new HttpRequestHelper();
		HttpPost post = (HttpPost) helper.GetRequest(url, true);

		// HashMap will include all the parameters that will be passed
		HashMap postParams = new HashMap<>();
		// The report sends the application log's full message, not the stack trace shown in the
		// text area.
		postParams.put("error", message);

		helper.setPostParams(post, postParams);
        
		helper.executeRequest(helper.getClient(), post);
        
        close();
	}

	public void setData(Throwable ex) {
		this.throwable = ex;		
	}
}
