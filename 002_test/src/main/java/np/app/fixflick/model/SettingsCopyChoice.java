package np.app.fixflick.model;

/** the groups of settings that are copied and pasted */
public class SettingsCopyChoice {
    public boolean color, fisheye, noise, rotate, flip, shake, sharpen, effect, flicker;
    public boolean outSize, quality, format, speed, removeAudio;

    public void setAll(boolean b) {
        color = fisheye = noise = rotate = flip = shake = sharpen = effect = flicker = b;
        outSize = quality = format = speed = removeAudio = b;
    }
}
