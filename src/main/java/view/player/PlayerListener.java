package view.player;

import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;

/**
 * PlayerListener is an interface for player control views for listening player events.
 */
public interface PlayerListener {

    /**
     * Called when the player size changes.
     *
     * @param player the video player
     * @param width the width
     * @param height the height
     */
    void onSizeChanged(GalveraGenericVideoPlayerView player, int width, int height);

    /**
     * Called when the playback progress has reached a new marker.
     *
     * @param player the video player
     * @param position the most recent playback position
     */
    void onProgress(GalveraGenericVideoPlayerView player, int position);

    /**
     * Requests a user interface update.
     *
     * @param player the video player
     */
    void onPlayerUpdate(GalveraGenericVideoPlayerView player);

    /**
     * Called when the player state changes.
     *
     * @param player the video player
     * @param state the player state
     */
    void onStateChanged(GalveraGenericVideoPlayerView player, GalveraGenericVideoPlayerView.PlayerState state);

    /**
     * Handles the player view detaching from its parent.
     */
    void onDetach();

    /**
     * Shows the controls.
     *
     */
    void onShowControls();

    /**
     * Hides the controls.
     *
     */
    void onHideControls();

}
