/*
 * Builds a half-transparent overlay with the title, a play/pause button and a position label, adds
 * it over the player and registers itself as the player's listener. The player's state and
 * progress callbacks then keep the button text and the position label current.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import view.player.ControlsPlayerBase;

/**
 * The player screen's controls over the player they watch: the title, a play/pause button and
 * the position. They show on each change of state, fade out 3 s into playing, and a tap fades them
 * in or out.
 */
public class PlayerControls extends ControlsPlayerBase {
    private final String title;
    private final LinearLayout overlay;
    public final Button playButton;
    public final TextView position;

    public PlayerControls(Context context, final GalveraGenericVideoPlayerView player, String title) {
        super(context);
        this.title = title;
        overlay = new LinearLayout(context);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        // Alpha 128 of 255 dims the video behind the controls by about half.
        overlay.setBackgroundColor(Color.argb(128, 0, 0, 0));
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        playButton = new Button(context);
        playButton.setText("Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state but PLAYING calls play, which acts only in READY, PAUSED or COMPLETED,
                // so a tap while loading or after an error changes nothing.
                if (player.state == GalveraGenericVideoPlayerView.PlayerState.PLAYING) {
                    player.pause();
                } else {
                    player.play();
                }
            }
        });
        position = new TextView(context);
        position.setTextColor(Color.WHITE);
        overlay.addView(titleView);
        overlay.addView(playButton);
        overlay.addView(position);
        player.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Registering comes last so the button and label exist before the first callback;
        // addListener also hands these controls the player through videoPlayer and
        // onPlayerAttached.
        player.addListener(this);
    }

    @Override
    public View getContentView() {
        return overlay;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void onStateChanged(GalveraGenericVideoPlayerView player, GalveraGenericVideoPlayerView.PlayerState state) {
        playButton.setText(state == GalveraGenericVideoPlayerView.PlayerState.PLAYING ? "Pause" : "Play");
        super.onStateChanged(player, state);
    }

    @Override
    public void onProgress(GalveraGenericVideoPlayerView player, int millis) {
        // Shows whole seconds by integer division: 61500 ms into a 125400 ms video reads "61 / 125
        // s".
        position.setText((millis / 1000) + " / " + (player.getDuration() / 1000) + " s");
    }
}
