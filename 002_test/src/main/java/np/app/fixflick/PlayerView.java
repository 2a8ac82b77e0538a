/*
 * Shows one job in a BorderPane: the image view, with a loading indicator over it, in the centre,
 * and a row of play button, sound toggle and slider below. The shared player drives the view
 * through the VideoPlayerUi callbacks, and each callback that changes a control posts that change
 * with Platform.runLater. User actions go the other way: play toggles the player, and a slider
 * move seeks and fetches that frame. An image job is shown from its filtered thumbnail, with
 * playing and seeking disabled; a video is filtered by the player.
 */
package np.app.fixflick;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import org.op.tools.app.JavaApplication;
import org.op.video.job.Job;
import org.op.video.player.TwoMats;
import org.op.video.player.VideoPlayerC;
import org.op.video.player.VideoPlayerUi;
import org.op.video.tools.FxCvTools;

/** shows one job in the player: the filtered frames of a video, or the filtered thumbnail of an image */
public class PlayerView extends BorderPane implements VideoPlayerUi {
    /**
     * Both the width the player is asked for and the view's fit width; the fit height is three
     * quarters of it, 480 for 640, so a 4:3 frame fills the view.
     */
    private static final int PREF_WIDTH = 640;

    private final Job job;
    /**
     * One shared player; the constructor hands this view to it as its UI.
     */
    private final VideoPlayerC player = VideoPlayerC.getInstance();
    private final ImageView imageView = new ImageView();
    private final ProgressIndicator loading = new ProgressIndicator();
    private final Button play = new Button(JavaApplication.getLabel("cplay"));
    private final ToggleButton sound = new ToggleButton(JavaApplication.getLabel("csound"));
    private final Slider slider = new Slider(0, 0, 0);
    /** set while the player moves the slider, so that only the user's moves seek */
    private boolean sliderUpdating = false;

    public PlayerView(Job job) {
        this.job = job;
        // The ids let these controls be found with a scene lookup.
        imageView.setId("image");
        play.setId("play");
        sound.setId("sound");
        slider.setId("slider");
        imageView.setPreserveRatio(true);
        imageView.setFitWidth(PREF_WIDTH);
        imageView.setFitHeight(PREF_WIDTH * 3 / 4);
        loading.setVisible(false);
        // The indicator lies over the image in the stack pane, and being mouse-transparent it lets
        // clicks through to the image.
        loading.setMouseTransparent(true);
        setCenter(new StackPane(imageView, loading));
        HBox.setHgrow(slider, Priority.ALWAYS);
        setBottom(new HBox(5, play, sound, slider));

        // The new state comes from the player's own playing flag, not from the button's text.
        play.setOnAction(e -> player.setPlaying(this, !player.isPlaying()));
        sound.setOnAction(e -> player.setSound(sound.isSelected()));
        slider.valueProperty().addListener((o, was, now) -> {
            if (!sliderUpdating) {
                player.setShowFrameIndex(this, now.intValue());
                player.setFirstFrameShown(this, false); // fetch and show that frame, also when paused
            }
        });
        // The sound toggle starts on and is enabled only for a video that has an audio stream.
        sound.setSelected(isAudioPlay());
        sound.setDisable(!isAudioPlay());
        // An image has a single picture, so there is nothing to play or seek.
        play.setDisable(job.isImage());
        slider.setDisable(job.isImage());

        player.setUi(this);
        player.setPlaying(this, false); // a job shown anew starts paused
        if (job.isImage()) {
            player.setFirstFrameShown(this, true); // nothing to fetch
            showFilterChange();
        }
    }

    /** shows the job again after its settings changed */
    public void showFilterChange() {
        if (job.isImage()) {
            imageView.setImage(FxCvTools.getImage(job.getThumbnailFiltered()));
        } else {
            player.applyFilters();
        }
    }

    @Override
    public Job getJob() {
        return job;
    }

    /** the deflicker filter needs the frames of its window before the current one */
    @Override
    public int getNrFrameToFetchBeforeCurrent() {
        // With deflicker enabled and a window of 5, the player fetches the 5 frames before the
        // current one; with it disabled, none.
        return job.getJobParts().jpFlicker.isEnabled() ? job.getJobParts().jpFlicker.getWindow() : 0;
    }

    @Override
    public int getPrefVideoWidth() {
        return PREF_WIDTH;
    }

    @Override
    public boolean isAudioPlay() {
        return !job.isImage() && job.getVideoInfo().getAudio() != null;
    }

    @Override
    public void hideLoadingImage() {
        setIsLoading(false);
    }

    @Override
    public void setIsLoading(boolean is) {
        // Controls are changed only on the FX application thread; a call made on that thread is
        // also deferred.
        Platform.runLater(() -> loading.setVisible(is));
    }

    @Override
    public void setIsPlaying(boolean is) {
        Platform.runLater(() -> play.setText(JavaApplication.getLabel(is ? "cpause" : "cplay")));
    }

    @Override
    public void setIsPlayingSound(boolean is) {
        Platform.runLater(() -> sound.setSelected(is));
    }

    /** the image view keeps the frame's aspect ratio itself */
    @Override
    public void handlePlayerResized() {
    }

    @Override
    public void showImage(TwoMats mats) {
        // The conversion runs on the calling thread; only setting the image is posted to the FX
        // thread.
        Image image = FxCvTools.getImage(mats.filtered);
        Platform.runLater(() -> imageView.setImage(image));
    }

    @Override
    public void updateSlider() {
        // The slider spans frame indices 0 to count minus 1, so 10 frames give a max of 9, and a
        // count of 0 gives 0 rather than -1.
        int max = Math.max(0, job.getFramesCount() - 1);
        int frame = job.getPlayerCurrentFrame();
        Platform.runLater(() -> {
            // The flag is set and cleared inside one runnable on the FX thread, so the value
            // listener, which setMax and setValue call synchronously, sees it set and does not
            // seek back.
            sliderUpdating = true;
            slider.setMax(max);
            slider.setValue(frame);
            sliderUpdating = false;
        });
    }
}
