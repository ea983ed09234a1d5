package com.elvitro.musicplayer;

import com.elvitro.musicplayer.IMusicPlayerListener;
import com.elvitro.musicplayer.bean.SongItemBean;

// MusicService's binder: the player's state, and action(code, data) for every command.
interface IMusicPlayer {
    int getCurrentId();
    SongItemBean getCurrentSongInfo();
    int getCurrentAction();
    int getCurrentIndex();
    boolean isPlaying();
    int getDuration();
    int getCurrentPosition();
    void action(int action, String data);
    void registerListener(IMusicPlayerListener listener);
    void unregisterListener(IMusicPlayerListener listener);
}
