/*
 * Parses the video JSON into a Video, builds fresh PlayerControls with its title and lets the
 * player pick the file; an exception during parsing or setup closes the screen as cancelled, with
 * the reason.
 */
package com.galvera.Galvera.view.videoplayer;

import android.os.Bundle;

import com.galvera.Galvera.view.GalveraBaseActivity;

import app.model.Video;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a web app video: extra "videoData" is the video's JSON; message 50003 plays another.
 */
public class GalveraVideoPlayerActivity extends GalveraBaseActivity {
    public GalveraVideoPlayerView player;
    public PlayerControls controls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = new GalveraVideoPlayerView(this);
        setContentView(player);
        open(getIntent().getStringExtra("videoData"));
    }

    private void open(String videoData) {
        try {
            Video video = new Video(new JSONObject(videoData));
            // For a reopened video the old controls are detached and their overlay removed first,
            // so only one set listens and shows.
            if (controls != null) {
                player.removeListener(controls);
                player.removeView(controls.getContentView());
            }
            controls = new PlayerControls(this, player, video.title);
            player.setVideo(video);
        } catch (JSONException | RuntimeException e) {
            Bundle error = new Bundle();
            error.putString("error", "bad video data: " + e.getMessage());
            finishWithResultCode(RESULT_CANCELED, error);
        }
    }

    @Override
    protected void onMessage(int what, Bundle data) {
        if (what == 50003) {
            open(data.getString("videoData"));
        }
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
