/*
 * Callback contract for player property changes, file load and playback end.
 */
package me.mibelix.phplayer.listener;

public interface MPVEventListener {
    void onPropertyChanged(String property, Object value);
    void onFileLoaded();
    void onFinished();
}
