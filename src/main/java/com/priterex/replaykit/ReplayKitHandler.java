/*
 * Drives screen recording for a Unity activity through one shared handler. startRecording refuses
 * to start while a recording runs, discards the previous file on a background thread and asks for
 * runtime permissions. It then gets screen-capture consent through a fragment and hands the
 * consent Intent to ScreenRecorderController. The controller reports back through the
 * IRecordingListener callbacks, which set or clear mRecordingPath and forward each event to
 * mListener (a UnityReplayKitListener unless replaced). Preview, share, save-to-gallery and
 * discard all read that stored path, so they only act after onRecordingAvailable has set it.
 */
package com.priterex.replaykit;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.elvitro.xlogger.xlog.XLog;
import com.unity3d.player.UnityPlayer;
import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IReplayKitListener;
import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.replaykit.internal.PermissionRequestFragment;
import com.priterex.replaykit.internal.ScreenRecorderController;
import com.priterex.replaykit.internal.ScreenRecorderPermissionFragment;
import com.priterex.replaykit.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ReplayKitHandler implements IRecordingListener {

    /**
     * Created on the first getInstance call and never reset in this class, so all callers share
     * one recorder, one listener and one recording path.
     */
    private static ReplayKitHandler INSTANCE;
    private static String TAG = "ReplayKitHandler";
    private ScreenRecorderController screenRecorderController;
    /**
     * Consent result from the screen-capture fragment; nothing here clears it, so later recordings
     * reuse a clone of it instead of showing the consent fragment again.
     */
    private Intent screenRecordingPermissionIntentData;
    private ScreenRecorderPermissionFragment screenRecorderPermissionFragment;
    /**
     * Taken once, when the singleton is built, from the Unity activity current at that moment;
     * later code casts it to Activity for fragments, UI-thread posts and toasts.
     */
    private Context mContext = UnityPlayer.currentActivity;
    private IReplayKitListener mListener;
    /**
     * Path of the last finished recording; null means there is nothing to preview, share, save or
     * discard. It is set by onRecordingAvailable and cleared by onRecordingFailed and
     * discardRecording.
     */
    private String mRecordingPath;
    /**
     * Read only when the controller starts, so changing it affects the next recording, not one
     * already running.
     */
    private boolean mPrioritiseAppAudioWhenUsingMicrophone;

    /**
     * The listener is installed before the controller is built, so any event the controller raises
     * already has somewhere to go.
     */
    private ReplayKitHandler() {
        setListener(new UnityReplayKitListener());
        screenRecorderController = new ScreenRecorderController(mContext, this);
    }

    /**
     * Deletes off the calling thread so that startRecording can go straight on to the permission
     * request.
     */
    private void discardRecordingAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                discardRecording();
            }
        }).start();
    }

    public static ReplayKitHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ReplayKitHandler();
        }
        return INSTANCE;
    }

    /**
     * Only the microphone needs a runtime permission here; with the mic disabled the list is
     * empty.
     */
    private ArrayList<String> getRequiredPermissions(boolean isMicEnabled) {
        ArrayList<String> permissions = new ArrayList<String>();
        if (isMicEnabled) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        return permissions;
    }

    /**
     * Runs after runtime permissions are granted: gets screen-capture consent, then starts the
     * controller; a refusal is reported as a recording failure carrying the fragment's message.
     */
    private void onPermissionGrantForRecording(final boolean isMicEnabled, final int preferredQuality, final float bitRateFactor) {

        requestScreenRecordingPermissionFragment(new IScreenRecorderPermissionRequestCallback() {
            @Override
            public void onScreenRecordingPermissionDenied(String message) {
                onRecordingFailed(message);
            }

            @Override
            public void onScreenRecordingPermissionGranted(Intent data) {
                screenRecordingPermissionIntentData = data;
                // Quality is inverted before it reaches the controller: preferredQuality 1 is
                // passed as 5, and 5 as 1.
                screenRecorderController.startRecording(isMicEnabled, 6 - preferredQuality, bitRateFactor, screenRecordingPermissionIntentData, mPrioritiseAppAudioWhenUsingMicrophone);
            }
        });
    }

    /**
     * With no cached consent, a ScreenRecorderPermissionFragment is added over the activity
     * content and answers listener later; otherwise listener is called at once with a clone of the
     * cached Intent, so the stored Intent itself is never handed on.
     */
    private void requestScreenRecordingPermissionFragment(IScreenRecorderPermissionRequestCallback listener) {
        if (screenRecordingPermissionIntentData == null) {
            screenRecorderPermissionFragment = new ScreenRecorderPermissionFragment();
            FragmentManager fragmentManager = ((Activity) mContext).getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(android.R.id.content, screenRecorderPermissionFragment);
            screenRecorderPermissionFragment.setListener(listener);
            transaction.commit();
        } else {
            if (listener != null) {
                listener.onScreenRecordingPermissionGranted((Intent) screenRecordingPermissionIntentData.clone());
            }
        }
    }

    /**
     * Returns true whenever the API is available and a path was set, even if the file no longer
     * exists; the path is cleared in either case.
     */
    public boolean discardRecording() {
        if (isRecordingApiAvailable() && mRecordingPath != null) {
            File file = new File(mRecordingPath);
            // Paths under the external storage root go through Helper.deleteFileFromMediaStore;
            // any other path is deleted as a plain file if it exists.
            if (mRecordingPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                Helper.deleteFileFromMediaStore(mContext, file);
            } else if (file.exists()) {
                file.delete();
            }
            mRecordingPath = null;
            return true;
        }
        return false;
    }

    public String getRecordingPath() {
        return mRecordingPath;
    }

    /**
     * Nothing needs setting up, so success is reported to the listener straight away.
     */
    public void initialise() {
        onInitialiseSuccess();
    }

    public boolean isPreviewAvailable() {
        return (mRecordingPath != null);
    }

    public boolean isRecording() {
        if (screenRecorderController != null) {
            return screenRecorderController.isRecording();
        }

        return false;
    }

    /**
     * Lollipop is the floor checked by the recording, preview, discard and frame-forwarding calls.
     */
    public boolean isRecordingApiAvailable() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    @Override
    public void onInitialiseFailed(String error) {
        if (mListener != null) {
            mListener.onInitialiseFailed(error);
        }
    }

    @Override
    public void onInitialiseSuccess() {
        if (mListener != null) {
            mListener.onInitialiseSuccess();
        }
    }

    @Override
    public void onPreviewSaveFailed(String error) {
        XLog.e("ReplayKitHandler", "On preview save failed : ");
        if (mListener != null)
            mListener.onPreviewSaveFailed(error);
    }

    @Override
    public void onPreviewSaveSuccess() {
        XLog.e("ReplayKitHandler", "On preview save success : ");
        if (mListener != null)
            mListener.onPreviewSaveSuccess();
    }

    /**
     * The path is stored before forwarding, so a listener reacting to this event can already
     * preview, share or save.
     */
    @Override
    public void onRecordingAvailable(String path) {
        XLog.e("ReplayKitHandler", "onRecordingAvailable : "+path);
        mRecordingPath = path;
        if (mListener != null) {
            mListener.onRecordingAvailable(mRecordingPath);
        }
    }

    /**
     * Clearing the path here also drops access to any earlier recording.
     */
    @Override
    public void onRecordingFailed(String error) {
        XLog.e("ReplayKitHandler", "onRecordingFailed : "+error);
        mRecordingPath = null;
        if (mListener != null) {
            mListener.onRecordingFailed(error);
        }
    }

    @Override
    public void onRecordingStarted() {
        XLog.e("ReplayKitHandler", "On recording started.");
        if (mListener != null) {
            mListener.onRecordingStarted();
        }
    }

    @Override
    public void onRecordingStopped() {
        XLog.e("ReplayKitHandler", "On recording stopped.");

        if (mListener != null) {
            mListener.onRecordingStopped();
        }
    }

    /**
     * Wraps the file in a FileProvider content URI and grants the viewer read access through
     * FLAG_GRANT_READ_URI_PERMISSION. The launch is posted to the UI thread, so true means it was
     * scheduled, not that a viewer opened.
     */
    public boolean previewRecording() {
        if (!isRecordingApiAvailable()) {
            return false;
        }

        if (mRecordingPath != null) {
            final Context context = mContext;
            final File file = new File(mRecordingPath);
            Uri uri = FileProvider.getUriForFile(mContext, Helper.getFileProviderAuthoityName(mContext), file);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "video/mp4");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, false);
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    context.startActivity(intent);
                }
            };
            ((Activity) context).runOnUiThread(myRunnable);
            return true;
        } else {
            Log.e(TAG, "No recording found!");
        }

        return false;
    }

    /**
     * Hands raw frame bytes to the controller; the bytes are ignored below Lollipop.
     */
    public void recordCallback(byte[] yuvArray) {
        if (isRecordingApiAvailable() && (screenRecorderController != null)) {
            screenRecorderController.recordCallback(yuvArray);
        }
    }

    /**
     * From Android 10 the file is copied into a new pending MediaStore video entry under
     * Movies/<app name>. Older versions first ask for write-storage permission, then copy into the
     * recordings folder and trigger a media scan. Each branch ends in onPreviewSaveSuccess or
     * onPreviewSaveFailed.
     */
    public void savePreviewRecordingToGallery(final String title) {

        if (mRecordingPath != null && !mRecordingPath.equals("")) {
            final Context context = mContext;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.TITLE, title);
                values.put(MediaStore.Video.Media.DISPLAY_NAME, title);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                // A pending entry stays hidden from other apps until IS_PENDING is reset to 0
                // below.
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + Helper.getApplicationName(mContext));

                // A null URI means the entry could not be created, reported as
                // GALLERY_UNAVAILABLE.
                Uri itemUri = mContext.getContentResolver().insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                if (itemUri == null) {
                    onPreviewSaveFailed("GALLERY_UNAVAILABLE");
                    return;
                }
                boolean saved = false;
                //将录制文件写入媒体库条目; the streams are closed however the copy ends
                File file = new File(mRecordingPath);
                try (FileInputStream fis = new FileInputStream(file);//源文件
                     ParcelFileDescriptor pfd = mContext.getContentResolver().
                            openFileDescriptor(itemUri, "w");
                     //把数据流转变成文件
                     FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor())) {

                    // Copies in 2048-byte chunks until read returns -1 at the end of the source.
                    byte[] bt = new byte[2048];//作为中转换的数据
                    int temp = -1;
                    while ((temp = fis.read(bt)) > 0) {
                        fos.write(bt, 0, temp);
                    }
                    fos.close();
                    fis.close();
                    pfd.close();
                    // Becomes true only after the whole copy is written, so an exception while
                    // opening or copying leads to the entry being deleted below.
                    saved = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Cleared so the update below changes only IS_PENDING and leaves the title and
                // path set at insert untouched.
                values.clear();
                // A whole copy is un-pended and shows in the gallery; a failed one is removed.
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                if (saved) {
                    mContext.getContentResolver().update(itemUri, values, null, null);
                    onPreviewSaveSuccess();
                } else {
                    mContext.getContentResolver().delete(itemUri, null, null);
                    onPreviewSaveFailed("SAVE_FAILED");
                }
            } else {

                // Used before Android 10; the callback runs once the user answers the storage
                // permission request.
                final IPermissionRequestCallback callback = new IPermissionRequestCallback() {
                    @Override
                    public void onPermissionDeny() {
                        String message = "Need external storage permission for saving video to gallery : STORAGE_PERMISSION_UNAVAILABLE";
                        showMessage(message);
                        onPreviewSaveFailed("STORAGE_PERMISSION_UNAVAILABLE");
                    }

                    @Override
                    public void onPermissionGrant() {
                        String folderPath = Helper.getRecordingsFolder(context, true);
                        new File(folderPath).mkdirs();
                        File src = new File(mRecordingPath);
                        // The title becomes the file name: the title "clip" gives <recordings
                        // folder>/clip.mp4.
                        File dest = new File(folderPath + "/" + title + ".mp4");
                        Helper.copyFile(src, dest);
                        Helper.scanMedia(context, dest.getAbsolutePath());
                        onPreviewSaveSuccess();
                    }
                };
                Helper.requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, "Need external storage access for saving video to gallery", callback);
            }

        } else {
            onPreviewSaveFailed("PREVIEW_UNAVAILABLE");
        }
    }

    public void setIsAppAudioPriorityOverMicrophone(boolean isPriority) {
        mPrioritiseAppAudioWhenUsingMicrophone = isPriority;
    }

    public void setListener(IReplayKitListener listener) {
        mListener = listener;
    }

    /**
     * Does nothing when there is no recording; no share result is reported from here.
     */
    public void sharePreviewRecording(String title, String message) {
        if (mRecordingPath != null && !mRecordingPath.equals("")) {
            Helper.shareVideo(mContext, mRecordingPath, title, message);
        }
    }

    /**
     * Logs the message, then shows a long toast on the UI thread, so it can be called from any
     * thread.
     */
    public void showMessage(final String message) {
        Log.w(TAG, message);
        Activity activity = (Activity) mContext;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Order: return without a callback if a recording is already running, discard the old file in
     * the background, request the mic permission if needed, then get screen consent through
     * onPermissionGrantForRecording. Failures go through onRecordingFailed with a code such as
     * API_UNAVAILABLE or MICROPHONE_PERMISSION_UNAVAILABLE.
     */
    public void startRecording(boolean isMicEnabled, int preferredQuality, float bitRateFactor) {

        if (isRecording()) {
            XLog.e(TAG, "Already recording in progress!");
            return;
        } else {
            XLog.e(TAG, "Start Recording");
            if (isRecordingApiAvailable()) {
                discardRecordingAsync();
                ArrayList<String> permissions = getRequiredPermissions(isMicEnabled);
                PermissionRequestFragment.requestPermissions(mContext, permissions, new IPermissionRequestCallback() {
                    @Override
                    public void onPermissionDeny() {
                        String message = getPermissionDeniedForRecordingMessage(isMicEnabled);
                        onRecordingFailed(message);
                    }

                    @Override
                    public void onPermissionGrant() {
                        ReplayKitHandler.this.onPermissionGrantForRecording(isMicEnabled, preferredQuality, bitRateFactor);
                    }
                });

            } else {
                onRecordingFailed("API_UNAVAILABLE");
            }
        }
    }

    /**
     * Below Lollipop the failure goes to mListener directly, not through onRecordingFailed, so
     * mRecordingPath is left as it was.
     */
    public void stopRecording() {
        XLog.e(TAG, "Stop Recording");
        if (isRecordingApiAvailable()) {
            if (screenRecorderController != null) {
                screenRecorderController.stopRecording();
            }
        } else {
            if (mListener != null) {
                mListener.onRecordingFailed("API_UNAVAILABLE");
            }
        }
    }

    /**
     * Without the mic no permission was requested, so a denial has no specific cause and yields
     * UNKNOWN.
     */
    private String getPermissionDeniedForRecordingMessage(boolean isMicEnabled) {
        return isMicEnabled ? "MICROPHONE_PERMISSION_UNAVAILABLE" : "UNKNOWN";
    }

    public void hideCameraPreview() {
    }

    public boolean showCameraPreviewAt(int x, int y) {
        return false;
    }
}
