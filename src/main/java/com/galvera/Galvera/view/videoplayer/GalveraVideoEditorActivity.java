/*
 * Looks up a recording session in MediaRegistry and asks it, through fetchItem, for a file of its
 * preferred video. The resulting path goes to the editor view. The PlayerControls built once in
 * onCreate stay attached across reopened sessions.
 */
package com.galvera.Galvera.view.videoplayer;

import android.os.Bundle;

import com.galvera.Galvera.view.GalveraBaseActivity;

import app.video.trim.MediaKind;
import app.video.trim.MediaRegistry;
import app.video.trim.MergeCallback;
import app.video.trim.RecordingSession;

/**
 * The editor for a recording session (extra "sessionId"; "openedFromSharingModal" when the
 * sharing modal opened it): it plays the session's video, its parts merged and trimmed first.
 * Message 50004 opens another session.
 */
public class GalveraVideoEditorActivity extends GalveraBaseActivity {
    public GalveraVideoEditorView editor;
    public RecordingSession session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editor = new GalveraVideoEditorView(this);
        setContentView(editor);
        // The controls attach themselves to the editor in their constructor, so the instance need
        // not be kept.
        new PlayerControls(this, editor, "");
        open(getIntent().getStringExtra("sessionId"));
    }

    private void open(String sessionId) {
        session = MediaRegistry.getProject(sessionId);
        MediaKind kind = session == null ? null : session.getPreferredVideo();
        // An unknown session and a session with no preferred video both end the screen as
        // cancelled, with the session id in the error text.
        if (kind == null) {
            Bundle error = new Bundle();
            error.putString("error", "no recording for session " + sessionId);
            finishWithResultCode(RESULT_CANCELED, error);
            return;
        }
        session.fetchItem(kind, new MergeCallback() {
            @Override
            public void onMergeSucceeded(MediaKind kind, String filePath) {
                editor.setVideoPath(filePath);
            }

            @Override
            public void onMergeFailed(MediaKind kind, Exception error) {
                // A null path puts the player in ERROR, so a failed merge shows as a playback
                // error rather than closing the screen.
                editor.setVideoPath(null);
            }
        });
    }

    @Override
    protected void onMessage(int what, Bundle data) {
        if (what == 50004) {
            open(data.getString("sessionId"));
        }
    }

    @Override
    protected void onDestroy() {
        editor.release();
        super.onDestroy();
    }
}
