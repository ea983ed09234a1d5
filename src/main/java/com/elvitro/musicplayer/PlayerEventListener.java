package com.elvitro.musicplayer;

/**
 * Player events for the game: a song finished, the playing index changed, the player failed
 * (MediaPlayer's what and extra), or the state changed (0 playing, 1 paused, 2 seeked).
 */
public interface PlayerEventListener {
    void OnCompletionCallback();

    void OnIndexChangedCallback(int index);

    void OnErrorCallback(int what, String extra);

    void OnStateChangedCallback(int state);
}
