package app.util;

/**
 * The game's side of the SDK's screens: ActivityTracker tells it when an SDK screen opens or
 * closes, pauses or resumes, and of tab, title and size changes. The game hands its bridge in by
 * setting ActivityTracker.bridge.
 */
public interface GalveraBridge {
    void open();

    void close();

    void resume();

    void pause();

    void setTabIndex(Integer index);

    void setTitle(String title);

    void setSize(int width, int height);
}
