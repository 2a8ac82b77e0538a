package np.app.fixflick;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import np.app.fixflick.model.JobModel;
import np.app.fixflick.model.SettingsClipboard;
import np.app.fixflick.model.SettingsCopyChoice;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.Job;
import org.op.video.job.JobProcessor;

/** FixFlick's window: the jobs, the player, export, undo/redo and copy/paste of settings; closing it ends the program */
public class MainWindow extends Stage {
    private final ListView<JobModel> list = new ListView<>();
    private final BorderPane root = new BorderPane();
    private final Button export = button("export", "cexport");
    private final ProgressBar progress = new ProgressBar(0);
    private final Label progressText = new Label();
    private PlayerView view;

    /** opens the window on the jobs, the first one shown; call on the JavaFX thread */
    public static MainWindow open(List<Job> jobs) {
        MainWindow window = new MainWindow(jobs);
        window.show();
        return window;
    }

    private MainWindow(List<Job> jobs) {
        setTitle(FxApp.getApp().getAppName());
        list.setId("jobs");
        list.setPrefWidth(200);
        list.setCellFactory(v -> new ListCell<JobModel>() {
            @Override
            protected void updateItem(JobModel model, boolean empty) {
                super.updateItem(model, empty);
                setText(empty || model == null ? null : FileTools.getFileName(model.getJob().getFileName()));
            }
        });
        // A null selection, as when the list is cleared, keeps the current view. Each new
        // selection gets a fresh PlayerView.
        list.getSelectionModel().selectedItemProperty().addListener((o, was, now) -> {
            if (now != null) {
                view = new PlayerView(now.getJob());
                root.setCenter(view);
            }
        });

        Button undo = button("undo", "cundo");
        Button redo = button("redo", "credo");
        Button copy = button("copy", "ccopysettings");
        Button paste = button("paste", "cpastesettings");
        export.setOnAction(e -> export());
        undo.setOnAction(e -> {
            FxApp.getApp().getUndoRedo().undo();
            // Undo and redo replace the job's settings, so the view must redraw them.
            showFilterChange();
        });
        redo.setOnAction(e -> {
            FxApp.getApp().getUndoRedo().redo();
            showFilterChange();
        });
        copy.setOnAction(e -> {
            if (view != null) {
                SettingsCopyChoice choice = new SettingsCopyChoice();
                // The toolbar copy always takes every group of settings.
                choice.setAll(true);
                SettingsClipboard.getInstance().copySettings(view.getJob(), choice);
            }
        });
        paste.setOnAction(e -> {
            if (view != null) {
                SettingsClipboard.getInstance().pasteSettings(view.getJob());
                showFilterChange();
            }
        });
        progress.setId("progress");
        root.setTop(new HBox(5, export, undo, redo, copy, paste, progress, progressText));
        root.setLeft(list);
        for (Job job : jobs) {
            list.getItems().add(new JobModel(job));
        }
        // This must follow filling the list, since selecting fires the listener that creates the
        // first view. With no jobs, view stays null and copy, paste and redraw do nothing.
        list.getSelectionModel().selectFirst();
        setScene(new Scene(root, 900, 600));
        setOnHidden(e -> System.exit(0)); // the shutdown hook stops thread pools and processes
    }

    private static Button button(String id, String label) {
        Button button = new Button(JavaApplication.getLabel(label));
        button.setId(id);
        return button;
    }

    private void showFilterChange() {
        if (view != null) {
            view.showFilterChange();
        }
    }

    /** exports every job in the background into its input's folder */
    private void export() {
        // Disabled so that a second export cannot start while one runs.
        export.setDisable(true);
        progress.setProgress(0);
        // A copy, so the worker thread never reads the list that the JavaFX thread owns.
        List<JobModel> models = new ArrayList<>(list.getItems());
        ThreadTools.runInThread(() -> {
            try {
                for (List<JobModel> jobs : JobModel.getJobsMap(models).values()) {
                    for (JobModel model : jobs) {
                        Job job = model.getJob();
                        // Each job writes into the folder of its own input file. Progress arrives
                        // on the worker thread, so the controls are updated through runLater.
                        new JobProcessor(FileTools.getPath(job.getFileName())).process(job, p -> Platform.runLater(() -> {
                            progress.setProgress(p.progress);
                            // An error message, when present, is shown instead of the step's
                            // description.
                            progressText.setText(p.localizedExceptionMessage != null ? p.localizedExceptionMessage : p.description);
                        }), null, false);
                    }
                }
            } finally {
                // In finally, so the button comes back and the bar shows full even when a job
                // throws.
                Platform.runLater(() -> {
                    progress.setProgress(1);
                    export.setDisable(false);
                });
            }
        });
    }
}
