package com.elvitro.musicplayer;

import android.os.Message;

// Player events from MusicService: what is the event code, msg carries its arguments.
interface IMusicPlayerListener {
    void action(int what, in Message msg);
}
