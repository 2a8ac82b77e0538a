/*
 * Holds one flag per group of settings that SettingsClipboard copies and pastes, nine filter
 * groups and five output groups; setAll sets every one of them to the same value.
 */
package np.app.fixflick.model;

/** the groups of settings that are copied and pasted */
public class SettingsCopyChoice {
    public boolean color;
    public boolean fisheye;
    public boolean noise;
    public boolean rotate;
    public boolean flip;
    public boolean shake;
    public boolean sharpen;
    public boolean effect;
    public boolean flicker;
    public boolean outSize;
    public boolean quality;
    public boolean format;
    public boolean speed;
    public boolean removeAudio;

    public void setAll(boolean b) {
        color = fisheye = noise = rotate = flip = shake = sharpen = effect = flicker = b;
        outSize = quality = format = speed = removeAudio = b;
    }
}
