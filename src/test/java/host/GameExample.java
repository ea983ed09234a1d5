/*
 * Drives the app's facades from a Robolectric test the way the game's scripts would, and prints
 * each result to standard output instead of asserting on it. The single test builds one
 * UnityPlayerActivity host and then runs the named parts in a fixed order: all of them when the
 * "part" property is empty, otherwise only the matching one. Before every part but device it makes
 * the host ActivityTracker's current activity again, because parts open other screens and change
 * that tracker. Parts that need the server make an ApiServer pointed at the production URLs and
 * stop it at their end. Time moves only through run, and several parts share static state such as
 * ActivityTracker.bridge, AbTestManager's maps and MediaRegistry.projectsByName.
 */
package host;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;

import app.auth.AccessSession;
import app.auth.SessionListener;
import app.auth.SessionManager;
import app.camera.preview.PreviewRenderer;
import app.codec.CodecInfo;
import app.model.ActionSheetData;
import app.model.Game;
import app.share.VideoShare;
import app.social.ui.ActionListDialog;
import app.social.ui.AppOpenRequests;
import app.social.ui.StoreOpener;
import app.model.FileCache;
import app.upload.AbTestManager;
import app.upload.AnalyticsSession;
import app.upload.ActivityResultHandler;
import app.upload.ActivityTracker;
import app.upload.GalveraRequest;
import app.upload.InputBridge;
import app.upload.JsBridge;
import app.upload.JsonObjectListener;
import app.upload.SessionStore;
import app.upload.UploadCallback;
import app.upload.UploadItem;
import app.upload.UploadSession;
import app.util.GalveraBridge;
import app.video.trim.MediaKind;
import app.video.trim.MediaRegistry;
import app.video.trim.RecordingSession;
import app.webapp.ClientKeys;
import app.webapp.WebAppConfig;

import com.baidu.aip.asrwakeup3.core.recog.ASRManager;
import com.elvitro.music.IMusicApplication;
import com.elvitro.musicplayer.PlayerControl;
import com.elvitro.musicplayer.PlayerEventListener;
import com.elvitro.musicplayer.service.MusicService;
import com.elvitro.shortvideo.ShortVideoComposeManager;
import com.elvitro.shortvideo.inter.ComposeProgressListener;
import com.elvitro.unity.UnityPlayerActivity;
import com.elvitro.xlogger.CrashHandler;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.view.GalveraTextInputActivity;
import com.galvera.Galvera.view.SharingModalActivity;
import com.galvera.Galvera.view.SocialActivity;
import com.galvera.Galvera.view.WebViewPanel;
import com.galvera.Galvera.view.auth.AuthActivity;
import com.galvera.Galvera.view.auth.OAuthActivity;
import com.galvera.Galvera.view.browser.BrowserActivity;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorActivity;
import com.galvera.Galvera.view.videoplayer.GalveraVideoPlayerActivity;
import com.galvera.server.ApiServer;
import com.priterex.replaykit.ReplayKitHandler;
import com.priterex.replaykit.internal.ScreenRecorderPermissionFragment;
import com.qiniu.pili.droid.shortvideo.PLMediaFile;
import com.unity3d.player.UnityPlayer;
import com.video.capture.OnFrameAvailableCallback;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import view.browser.BrowserBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The game's part: calls the app's facades the way the game's scripts would and prints what came
 * back. -Dpart=name runs one part; -Dinput=text is the input where a part takes one.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Text handed to the bridge and crash parts, and to asr only when the property is really set;
     * without it the value is the small JSON object with "from" set to "game".
     */
    private final String input = System.getProperty("input", "{\"from\":\"game\"}");

    /**
     * Prints rather than asserts, so the test only fails when a part throws or a file it reads is
     * missing.
     */
    @Test
    public void run() throws Exception {
        // An empty value means every part runs, in the order of the checks below.
        String part = System.getProperty("part", "");
        // setup() takes the activity through create, start and resume, so it is a resumed, visible
        // host before any part touches it.
        UnityPlayerActivity host = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // device reads only static device information, so it needs no current activity.
        if (part.isEmpty() || part.equals("device")) device();
        // The current activity is set before each part, not once, because earlier parts such as
        // login and social make their own screens current and leave them so.
        if (part.isEmpty() || part.equals("bridge")) { ActivityTracker.setCurrentActivity(host); bridge(host); }
        if (part.isEmpty() || part.equals("crash")) { ActivityTracker.setCurrentActivity(host); crash(host); }
        if (part.isEmpty() || part.equals("music")) { ActivityTracker.setCurrentActivity(host); music(host); }
        if (part.isEmpty() || part.equals("asr")) { ActivityTracker.setCurrentActivity(host); asr(host); }
        if (part.isEmpty() || part.equals("compose")) { ActivityTracker.setCurrentActivity(host); compose(host); }
        if (part.isEmpty() || part.equals("sdk")) { ActivityTracker.setCurrentActivity(host); sdk(host); }
        if (part.isEmpty() || part.equals("http")) { ActivityTracker.setCurrentActivity(host); http(host); }
        if (part.isEmpty() || part.equals("login")) { ActivityTracker.setCurrentActivity(host); login(host); }
        if (part.isEmpty() || part.equals("social")) { ActivityTracker.setCurrentActivity(host); social(host); }
        if (part.isEmpty() || part.equals("player")) { ActivityTracker.setCurrentActivity(host); player(host); }
        if (part.isEmpty() || part.equals("upload")) { ActivityTracker.setCurrentActivity(host); upload(host); }
        if (part.isEmpty() || part.equals("facebook")) { ActivityTracker.setCurrentActivity(host); facebook(host); }
        if (part.isEmpty() || part.equals("camera")) { ActivityTracker.setCurrentActivity(host); camera(host); }
        // replay runs last; it works on UnityPlayer.currentActivity rather than the host passed
        // in.
        if (part.isEmpty() || part.equals("replay")) { ActivityTracker.setCurrentActivity(host); replay(host); }
    }

    /** Screen recording: initialise, start (the user allows the capture), start again, stop, and the preview calls. */
    private void replay(UnityPlayerActivity host) throws Exception {
        // getInstance hands back the shared handler, so its recording state carries over between
        // the calls below.
        ReplayKitHandler replay = ReplayKitHandler.getInstance();
        replay.initialise();
        System.out.println("recording API available: " + replay.isRecordingApiAvailable());
        replay.setIsAppAudioPriorityOverMicrophone(true);
        // The first start asks for the capture permission; nothing records until the permission
        // fragment gets a result.
        replay.startRecording(false, 2, 1f);
        // run(0) runs the main-thread tasks already due, which is where the permission request is
        // posted.
        run(0);
        Activity game = UnityPlayer.currentActivity; // the plugin works on Unity's activity
        // getNextStartedActivityForResult removes the intent it returns, so it is printed once;
        // the next statement plays the user's consent by handing RESULT_OK and an empty Intent
        // straight to the permission fragment found in android.R.id.content.
        System.out.println("the system asks the user: " + Shadows.shadowOf(game).getNextStartedActivityForResult().intent);
        ((ScreenRecorderPermissionFragment) game.getFragmentManager().findFragmentById(android.R.id.content))
                .onActivityResult(ScreenRecorderPermissionFragment.REQUEST_CODE, Activity.RESULT_OK, new Intent());
        // Lets the work the granted result posted run, so isRecording below reflects the started
        // capture.
        run(0);
        // The state is printed first so the output shows what a second start meets when a
        // recording may already run.
        System.out.println("start again while " + (replay.isRecording() ? "recording" : "not recording"));
        replay.startRecording(false, 2, 1f);
        run(0);
        replay.stopRecording();
        // Sixteen zero bytes are fed as recorded data before the preview queries, so they have
        // something to report on.
        replay.recordCallback(new byte[16]);
        System.out.println("preview available: " + replay.isPreviewAvailable() + ", path " + replay.getRecordingPath()
                + ", preview " + replay.previewRecording());
        // Save, share and discard all act on the preview the stopped recording left behind.
        replay.savePreviewRecordingToGallery("My take");
        replay.sharePreviewRecording("My take", "Look");
        System.out.println("discard: " + replay.discardRecording());
    }

    /** The camera preview into the game's texture, and a recording of it: start, pause, finish. */
    private void camera(UnityPlayerActivity host) throws Exception {
        // Android's part: the device has a back camera.
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Only a back-facing camera is registered, so the renderer's choice of camera can be seen
        // in cameraController.cameraId.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Id 0 is the one camera the device reports.
        ShadowCamera.addCameraInfo(0, back);
        PreviewRenderer renderer = PreviewRenderer.getInstance();
        // Set before start so the preview is opened at 720 by 1280.
        renderer.setPreviewSize(720, 1280);
        // The callback counts frames itself and prints the first and then every tenth, as frames
        // 1, 11, 21: the twenty frames fed below print frames 1 and 11.
        renderer.setFrameCallback(new OnFrameAvailableCallback() {
            int frames;
            public void onFrameAvailable() { if (++frames % 10 == 1) System.out.println("  frame " + frames); }
            public void onRecordFinish(boolean success) { System.out.println("  recording finished: " + success); }
        });
        // start opens the camera and the texture that getFramebufferTexture reports next.
        renderer.start(host, 0);
        // cameraController and surfaceTexture are read as fields, so this code depends on them
        // staying reachable from the same package.
        System.out.println("preview on camera " + renderer.cameraController.cameraId + ", texture " + renderer.getFramebufferTexture());
        host.getCacheDir(); // the device has the app's cache folder beside its files folder
        String path = new File(host.getFilesDir(), "take.mp4").getPath();
        // Recording starts before frames arrive, so every frame fed below can reach the recorder.
        renderer.startRecording(path);
        // No real camera delivers frames under Robolectric, so each frame is pushed by calling
        // onFrameAvailable with the renderer's own texture.
        for (int i = 0; i < 20; i++) renderer.onFrameAvailable(renderer.surfaceTexture);
        // recorderStack holds the active recorders; one is expected after one startRecording.
        System.out.println("recording: " + renderer.recorderStack.size() + " recorder");
        renderer.pauseRecording();
        // One more frame after pausing lets the recorder act on its paused flag before it is read.
        renderer.onFrameAvailable(renderer.surfaceTexture);
        System.out.println("paused: " + renderer.recorderStack.peek().paused);
        // finishRecording is followed by a frame so the renderer handles the finish on its frame
        // path, as it does for pause.
        renderer.finishRecording();
        renderer.onFrameAvailable(renderer.surfaceTexture);
        System.out.println("finished: " + renderer.recorderStack.size() + " recorders; the encoder now waits for the device codec's end of stream");
        // A real sleep, not a looper idle, because the encoder works on its own thread and needs
        // wall time to reach onRecordFinish.
        Thread.sleep(500);
        // Switched after the recording is finished, then stop before releaseAll, so the camera is
        // closed before the renderer's resources go.
        renderer.switchCamera(host);
        renderer.stop();
        renderer.releaseAll();
    }

    /** The SDK's API server stand-in, with the SDK's URLs pointed at it. */
    private static ApiServer apiServer() throws Exception {
        // A fresh server for each caller; every part that makes one stops it itself, as leaving
        // one running would keep its endpoint busy for the next.
        ApiServer server = new ApiServer();
        // Points the SDK's production URLs at this server, so every request the app sends in the
        // part lands here.
        server.pointAt(WebAppConfig.productionUrls);
        return server;
    }

    /** The game's bridge: the SDK's screens opening and closing, and more. */
    private void sdk(UnityPlayerActivity host) throws Exception {
        // A static bridge that prints each call, so the lifecycle below shows which screen events
        // the SDK forwards to the game.
        ActivityTracker.bridge = new GalveraBridge() {
            public void open() { System.out.println("  bridge: open"); }
            public void close() { System.out.println("  bridge: close"); }
            public void resume() { System.out.println("  bridge: resume"); }
            public void pause() { System.out.println("  bridge: pause"); }
            public void setTabIndex(Integer index) { System.out.println("  bridge: tab " + index); }
            public void setTitle(String title) { System.out.println("  bridge: title " + title); }
            public void setSize(int width, int height) { System.out.println("  bridge: size " + width + "x" + height); }
        };
        System.out.println("open an SDK screen over the game, then close it");
        // setup() resumes the SDK's text input screen over the game.
        ActivityController<GalveraTextInputActivity> screen = Robolectric.buildActivity(GalveraTextInputActivity.class).setup();
        // The screen pauses and a new game activity is set up before the screen stops and is
        // destroyed, the order Android uses when one activity returns to another.
        screen.pause();
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        screen.stop().destroy();
        // Cleared so the parts after this one do not print bridge calls.
        ActivityTracker.bridge = null;
        // Android's part: the device's encoders.
        for (String[] codec : new String[][]{{"OMX.vendor.avc", "video/avc"}, {"OMX.vendor.aac", "audio/mp4a-latm"}}) {
            // Video gets a 1280 by 720 format and audio 44100 Hz with 2 channels, chosen by
            // whether the MIME type starts with "video".
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                    .setMediaFormat(codec[1].startsWith("video") ? MediaFormat.createVideoFormat(codec[1], 1280, 720) : MediaFormat.createAudioFormat(codec[1], 44100, 2));
            // Only the video encoder lists the surface color format, which the
            // "encoder-has-surface" property below reports on.
            if (codec[1].startsWith("video")) caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
            // Registers each encoder with the shadow codec list, which queryCodecs then reads.
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(codec[0]).setIsEncoder(true).setCapabilities(caps.build()).build());
        }
        // Must run after the codecs are added, or the query finds none.
        CodecInfo.queryCodecs();
        // A hint in SessionStore.successJson naming the AVC encoder with surface input, which
        // applyEncoderHints reads next.
        SessionStore.successJson.put("encoder-video-hint", new JSONObject().put("mime-type", "video/avc").put("name", "OMX.vendor.avc")
                .put("format", MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface).put("type", 1));
        CodecInfo.applyEncoderHints();
        // Prints the activity and encoder properties that the lifecycle and the codec calls above
        // wrote through GalveraNativeBridge.
        for (String key : new String[]{"activity-event", "activity-class", "encoder-avc", "encoder-aac", "encoder-color-format", "encoder-has-surface"}) {
            System.out.println("  property " + key + " = " + GalveraNativeBridge.get(key));
        }
    }

    /** An A/B test selection, once with the server down, and a GET and a POST through the client. */
    private void http(UnityPlayerActivity host) throws Exception {
        ApiServer server = apiServer();
        // The identity is set first, since a selection is reported for a player.
        AbTestManager.identity = "player-1";
        // The selection is put in place with reported set to false, so getSelection both answers
        // "yes" and has a report to send.
        AbTestManager.selections.put("confirm_close", "yes");
        AbTestManager.reported.put("confirm_close", false);
        System.out.println("selection confirm_close: " + AbTestManager.getSelection("confirm_close"));
        // The part goes on only once the server holds the reported selection.
        Wait.until(() -> server.selection("confirm_close") != null);
        System.out.println("  the server holds: " + server.selection("confirm_close"));
        // With the server stopped, the next selection's report cannot be delivered on the first
        // try.
        server.stop();
        AbTestManager.selections.put("native_inputs", "on");
        AbTestManager.reported.put("native_inputs", false);
        System.out.println("selection native_inputs with the server down: " + AbTestManager.getSelection("native_inputs"));
        // Half a second without a server, so the first report fails before a new server starts.
        run(500);
        ApiServer again = apiServer();
        // Polls up to 80 times at 100 ms each, about 8 s, long enough for a retry that comes 5 s
        // after the failure.
        for (int i = 0; i < 80 && again.selection("native_inputs") == null; i++) run(100);
        System.out.println("  a server again: the retry 5 s later reported " + again.selection("native_inputs"));
        // A one-slot array so the anonymous listener can write the answer that the waits below
        // read.
        final Object[] answer = new Object[1];
        JsonObjectListener print = new JsonObjectListener() {
            // Success keeps the response and failure keeps the exception, so either outcome ends
            // the wait.
            public void onSuccess(Object response) { answer[0] = response; }
            public void onProgress(long completed) { }
            public void onFailure(Exception e) { answer[0] = e; }
        };
        // The path is relative; GalveraRequest joins it to the base URL that apiServer pointed at
        // this server.
        GalveraRequest.send(GalveraRequest.HttpMethod.GET, "/games/current?fields=facebook_sdk_enabled", null, print);
        Wait.until(() -> answer[0] != null);
        System.out.println("GET /games/current: " + answer[0]);
        // Cleared so the next wait cannot end on the GET's answer.
        answer[0] = null;
        GalveraRequest.send(GalveraRequest.HttpMethod.POST, "/me/connections", new JSONObject().put("service", "twitter"), print);
        Wait.until(() -> answer[0] != null);
        System.out.println("POST /me/connections: " + answer[0]);
        again.stop();
    }

    /** Login, the auth page's bridge, a connection and the native inputs. */
    private void login(UnityPlayerActivity host) throws Exception {
        ApiServer server = apiServer();
        // The client keys are set before login, since the auth screen builds its request from
        // them.
        ClientKeys.clientId = "game-1";
        ClientKeys.clientSecret = "secret";
        // The same scheme and host as the redirect built below, which is how the auth page's
        // redirect is recognised.
        ClientKeys.clientKey = "x-galvera://auth-done";
        // Both callbacks return true and print, so the output shows either the session JSON or the
        // error.
        SessionManager.login(new SessionListener() {
            public boolean onSession(AccessSession session) { System.out.println("  session: " + session.toJson()); return true; }
            public boolean onError(Exception error) { System.out.println("  login error: " + error.getMessage()); return true; }
        });
        // Android.openStarted opens the screen that login started from the host; here it is the
        // auth screen.
        AuthActivity auth = (AuthActivity) Android.openStarted(host);
        ShadowWebView page = Shadows.shadowOf(auth.authView.webView);
        System.out.println("auth page: " + page.getLastLoadedUrl());
        // Two page calls with callback ids "1" and "2"; after each, run(50) lets the answer reach
        // the page before it is read back.
        for (String call : new String[]{"isAllowed", "sendAnalyticsEvent"}) {
            if (call.equals("isAllowed")) auth.bridge.ai_isAllowed("1"); else auth.bridge.ai_sendAnalyticsEvent("{\"event\":\"shown\"}", "2");
            run(50);
            System.out.println("  window.auth." + call + " -> " + page.getLastEvaluatedJavascript());
        }
        // Id "3" asks for a top bar titled "Sign in" with a back button and the default back
        // behaviour; the title is then read from the bar's label.
        auth.bridge.ai_changeTopBar("{\"title\":\"Sign in\",\"show_back_button\":true,\"custom_back_button_behaviour\":false}", "3");
        run(50);
        System.out.println("  window.auth.changeTopBar -> title " + auth.authView.topBar.labelView.getText());
        // The code comes from the server for the user "ann", so the later token exchange can
        // succeed.
        String redirect = "x-galvera://auth-done?code=" + server.issueCode("ann");
        System.out.println("the page redirects to " + redirect);
        // Plays the page's redirect through the web view client, as a real web view would on
        // navigation.
        page.getWebViewClient().shouldOverrideUrlLoading(auth.authView.webView, redirect);
        // Login finishes off the main thread, so the part waits on SessionManager rather than on
        // the looper.
        Wait.until(() -> SessionManager.isLoggedIn());
        // The same isAllowed call is made from a page on another host, with id "4", to show the
        // answer then.
        auth.authView.webView.loadUrl("https://elsewhere.example/");
        auth.bridge.ai_isAllowed("4");
        run(50);
        System.out.println("  from another host: " + page.getLastEvaluatedJavascript());
        OAuthActivity connect = Robolectric.buildActivity(OAuthActivity.class, new Intent().putExtra("service", "twitter")
                .putExtra("redirect_uri", "x-galvera://connected")).setup().get();
        // String.valueOf turns a null URL into "null", so the check is safe before any page has
        // loaded.
        Wait.until(() -> String.valueOf(Shadows.shadowOf(connect.webViewHolder.webView).getLastLoadedUrl()).contains("/connect/"));
        System.out.println("connection page: " + Shadows.shadowOf(connect.webViewHolder.webView).getLastLoadedUrl());
        // The success redirect ends the connection, and the screen's result code is read next.
        Shadows.shadowOf(connect.webViewHolder.webView).getWebViewClient().shouldOverrideUrlLoading(connect.webViewHolder.webView, "x-galvera://connected?success=1");
        System.out.println("  connected: result " + Shadows.shadowOf(connect).getResultCode());
        // The native input interface is the one the auth web view exposes under that name.
        InputBridge inputs = (InputBridge) Shadows.shadowOf(auth.authView.webView).getJavascriptInterface("everyplayinput");
        // The auth screen is made current because the text input screen is opened from it and must
        // report back to it.
        ActivityTracker.setCurrentActivity(auth);
        // Callback id "6": the page's answer is expected to contain "textinput_cb_6".
        inputs.textInput("6", "old", "email", "you@example.com", "Done");
        GalveraTextInputActivity text = (GalveraTextInputActivity) Android.openStarted(auth);
        text.input.setText("ann@example.com");
        text.button.performClick();
        // Android.returnResult passes the text screen's result back to the auth screen, as Android
        // would when it finishes.
        Android.returnResult(auth, text);
        Wait.until(() -> String.valueOf(Shadows.shadowOf(auth.authView.webView).getLastEvaluatedJavascript()).contains("textinput_cb_6"));
        System.out.println("  text input -> " + Shadows.shadowOf(auth.authView.webView).getLastEvaluatedJavascript());
        // Callback id "7"; the picker is shown as a dialog, found next as the latest one.
        inputs.datePicker("7", 2026, 11, 24);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button confirms the preset values, and run(50) lets the answer
        // reach the page.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        run(50);
        System.out.println("  date input -> " + Shadows.shadowOf(auth.authView.webView).getLastEvaluatedJavascript());
        server.stop();
    }

    /** The social web app, the sharing modal, the in-app browser, a video share, a store page, an action sheet. */
    private void social(UnityPlayerActivity host) throws Exception {
        ApiServer server = apiServer();
        // One handler for every screen opened in this part; it prints the result code and the
        // extras.
        ActivityResultHandler print = (code, data, extras) -> System.out.println("  result " + code + " " + extras);
        AppOpenRequests.openSocial("/feed", AppOpenRequests.OpenType.NEW_ACTIVITY, print);
        SocialActivity social = (SocialActivity) Android.openStarted(host);
        ShadowWebView page = Shadows.shadowOf(social.layout.webView);
        // The splash is read before the page finishes, to compare with its state after.
        System.out.println("social screen: " + page.getLastLoadedUrl() + ", splash shown: " + social.layout.splashScreen.contentView.isShown());
        // The shadow web view loads nothing, so the part calls onPageFinished itself.
        page.getWebViewClient().onPageFinished(social.layout.webView, page.getLastLoadedUrl());
        run(200);
        System.out.println("  page loaded, splash shown: " + social.layout.splashScreen.contentView.isShown());
        // The page's script answers each ping with a pong: the screen stays.
        JsBridge pageScript = (JsBridge) page.getJavascriptInterface(WebViewPanel.BRIDGE_NAME);
        // For 21 s, in steps of run(100), each pending ping is answered with a pong, which should
        // keep the screen alive.
        for (long end = System.currentTimeMillis() + 21000; System.currentTimeMillis() < end; run(100)) {
            if (social.layout.pingPending) {
                System.out.println("  ping, the page answers pong: " + pageScript.trigger("pong", null));
            }
        }
        System.out.println("  21 s later, splash shown: " + social.layout.splashScreen.contentView.isShown());
        // Up to 16 s with no answers, stopping early once the splash shows again.
        for (long end = System.currentTimeMillis() + 16000; System.currentTimeMillis() < end && !social.layout.splashScreen.contentView.isShown(); ) {
            run(100);
        }
        System.out.println("  the page stops answering: splash shown " + social.layout.splashScreen.contentView.isShown()
                + ", \"" + social.layout.splashScreen.statusText.getText() + "\"");
        social.layout.topBar.menuButton.performClick();
        System.out.println("  menu button: side menu open " + social.layout.isMenuOpen() + ", web view moved " + social.layout.webView.getTranslationX() + " px");
        social.layout.topBar.overlayView.performClick();
        System.out.println("  overlay tapped: side menu open " + social.layout.isMenuOpen());
        // A drag of the side menu's width on the top bar, which should open the menu.
        Android.drag(social.layout.topBar.contentView, social.layout.sideMenu.contentView.getWidth());
        System.out.println("  top bar dragged: side menu open " + social.layout.isMenuOpen());
        // Closes the menu first, so the second drag starts from a closed menu.
        social.layout.onOverlayClick();
        // The page turns swipe off, so the same drag should now leave the menu closed.
        pageScript.setDisableMenuSwipe(true);
        Android.drag(social.layout.topBar.contentView, social.layout.sideMenu.contentView.getWidth());
        System.out.println("  the page disables swipe, dragged again: side menu open " + social.layout.isMenuOpen());
        // A game with an external id and a play id, so StoreOpener has a store page to open.
        new StoreOpener(new Game(new JSONObject().put("external_id", "x1").put("play_id", "com.example.game"))).run();
        run(50);
        System.out.println("  store page: " + Shadows.shadowOf(social).getNextStartedActivity() + ", the page got " + page.getLastEvaluatedJavascript());
        // Finished and the host made current again so each following screen opens from the game.
        social.finish();
        ActivityTracker.setCurrentActivity(host);
        AppOpenRequests.openSharingModal(AppOpenRequests.OpenType.NEW_ACTIVITY, print);
        SharingModalActivity modal = (SharingModalActivity) Android.openStarted(host);
        System.out.println("sharing modal: " + Shadows.shadowOf(modal.layout.webView).getLastLoadedUrl());
        // Calls the close listener directly, passing no view.
        modal.layout.topBar.closeListener.onClick(null);
        run(50);
        ActivityTracker.setCurrentActivity(host);
        // Opens a browser on a page with the extra arguments shown; how each one is read lies in
        // openBrowser.
        AppOpenRequests.openBrowser("https://page.example/a", 7, "Done", AppOpenRequests.OpenType.NEW_ACTIVITY, true, false, null, print);
        BrowserActivity browser = (BrowserActivity) Android.openStarted(host);
        ShadowWebView browsed = Shadows.shadowOf(browser.browserView.webView);
        System.out.println("browser: " + browsed.getLastLoadedUrl());
        // Without a back history the back button would have nothing to do.
        browsed.setCanGoBack(true);
        // Clicks back, forward, refresh and share in that order, then reads the shadow's call
        // counts and the share intent.
        for (android.view.View button : new android.view.View[]{browser.browserView.bottomBar.backButton, browser.browserView.bottomBar.forwardButton,
                browser.browserView.bottomBar.refreshButton, browser.browserView.bottomBar.shareButton}) {
            button.performClick();
        }
        System.out.println("  back " + browsed.getGoBackInvocations() + ", forward " + browsed.getGoForwardInvocations() + ", refresh "
                + browsed.getReloadInvocations() + ", share " + Shadows.shadowOf(browser).getNextStartedActivity());
        System.out.println("  the page closes the browser:");
        ((BrowserBridge) browsed.getJavascriptInterface("browser")).close("{\"ok\":1}");
        run(50);
        ActivityTracker.setCurrentActivity(host);
        AppOpenRequests.openBrowserWithDefaultClose("https://page.example/b", AppOpenRequests.OpenType.NEW_ACTIVITY, true, false, print);
        System.out.println("  another browser, cancelled:");
        // Opens the second browser and leaves it with back, which cancels it.
        Android.openStarted(host).onBackPressed();
        run(50);
        // getNextStartedActivity shows the share intent the call started.
        VideoShare.shareVideo("content://videos/1");
        System.out.println("share a video: " + Shadows.shadowOf(host).getNextStartedActivity());
        ActionListDialog sheet = new ActionListDialog(host);
        // The listener prints a pick by index and a cancel, so the click below shows which
        // applies.
        sheet.listener = new ActionListDialog.ActionListener() {
            public void onActionSelected(ActionSheetData action) { System.out.println("  action sheet cancelled"); }
            public void onItemSelected(int index) { System.out.println("  action sheet picked " + index); }
        };
        sheet.setTitle("Video");
        sheet.addButton(0, "Save", false, false);
        sheet.addButton(1, "Delete", false, true);
        sheet.show();
        // Clicks the container's second child; which button that is depends on how addButton lays
        // them out.
        sheet.buttonContainer.getChildAt(1).performClick();
        server.stop();
    }

    /** A video in the player (a file made here), a recording session in the editor, a video with no file. */
    private void player(UnityPlayerActivity host) throws Exception {
        // An 8 s MP4 in the cache folder; the decoder is told its length from the file itself.
        File clip = Mp4Maker.make(new File(host.getCacheDir(), "video.mp4"), 8000);
        // Android's part: the device's decoder reads the file's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo((int) new PLMediaFile(clip.getPath()).getDurationMs(), 0));
        // base_url is the clip's folder with a trailing slash and the "high" entry names the file,
        // so joining them gives the clip's path.
        JSONObject video = new JSONObject().put("id", 12).put("title", "My song").put("base_url", clip.getParent() + "/")
                .put("video_files", new JSONObject().put("high", "video.mp4")).put("thumbnail_files", new JSONObject());
        ApiServer server = apiServer();
        AppOpenRequests.openVideoPlayer(video, AppOpenRequests.OpenType.NEW_ACTIVITY, null);
        // run(0) lets the start request be posted before the started intent is read.
        run(0);
        // The player is built from the intent the host started, then set up, so the part holds its
        // controller for the lifecycle calls below.
        ActivityController<GalveraVideoPlayerActivity> shown = Robolectric.buildActivity(GalveraVideoPlayerActivity.class,
                Shadows.shadowOf(host).getNextStartedActivity()).setup();
        GalveraVideoPlayerActivity screen = shown.get();
        run(0);
        System.out.println("player: " + screen.player.state + ", " + screen.player.getDuration() + " ms, controls shown " + screen.controls.getContentView().isShown());
        screen.controls.playButton.performClick();
        // One second of play, then the position is read from the controls.
        run(1000);
        System.out.println("  play: " + screen.player.state + " at " + screen.controls.position.getText());
        // Three more seconds with no touch, after which the controls are expected to be hidden.
        run(3000);
        System.out.println("  3 s later the controls faded out: shown " + screen.controls.getContentView().isShown());
        // Seeks to 6 s of 8 s; the second click on the same button then pauses.
        screen.player.seekTo(6000);
        screen.controls.playButton.performClick();
        run(50);
        System.out.println("  seek and pause: " + screen.player.state + " at " + screen.player.getCurrentPosition() + " ms, controls shown " + screen.controls.getContentView().isShown());
        // Pause and stop put the app in the background, which is when the analytics events are
        // sent.
        shown.pause().stop();
        run(200);
        System.out.println("  the app in the background; the analytics server got:");
        for (JSONObject event : server.analyticsEvents()) System.out.println("    " + event);
        // With the server down, the events from play and pause after resume cannot be sent.
        server.stop();
        shown.restart().resume();
        screen.player.play();
        screen.player.pause();
        String failed = FileCache.getAnalyticsDir() + AnalyticsSession.FAILED_EVENTS_FILE;
        // The failed events are kept in a file in the analytics folder; the part waits until a
        // "pause" event appears in it.
        Wait.until(() -> String.valueOf(FileCache.readFile(failed, false)).contains("\"pause\""));
        System.out.println("  back in front with the server down, play and pause: " + failed + " holds " + FileCache.readFile(failed, false));
        screen.finish();
        ActivityTracker.setCurrentActivity(host);
        RecordingSession session = new RecordingSession();
        // A 2 s screen part written where the session expects its next file.
        String part = Mp4Maker.make(new File(session.newFilePath(MediaKind.SCREEN)), 2000).getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(part), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Registered by id so the editor opened by id can find the session.
        MediaRegistry.projectsByName.put(session.id, session);
        AppOpenRequests.openVideoEditor(session.id, AppOpenRequests.OpenType.NEW_ACTIVITY, null);
        GalveraVideoEditorActivity editor = (GalveraVideoEditorActivity) Android.openStarted(host);
        run(100);
        System.out.println("editor on session " + session.id + ": " + editor.editor.state);
        ActivityTracker.setCurrentActivity(host);
        // Emptying video_files gives a video with no file for the last player.
        video.put("video_files", new JSONObject());
        AppOpenRequests.openVideoPlayer(video, AppOpenRequests.OpenType.NEW_ACTIVITY, null);
        GalveraVideoPlayerActivity noFile = (GalveraVideoPlayerActivity) Android.openStarted(host);
        System.out.println("a video with no file: " + noFile.player.state + ", controls shown " + noFile.controls.getContentView().isShown());
    }

    /** A recording session of two parts (made here), merged, trimmed and uploaded; the upload is cut once and resumes. */
    private void upload(UnityPlayerActivity host) throws Exception {
        ApiServer server = apiServer();
        // Two 3 s parts make 6 s, above the 4 s maximum set next, so the merge also trims.
        RecordingSession session = recording(2);
        System.out.println("session " + session.id + ": " + session.toJson());
        GalveraNativeBridge.setInt("maxRecordingSecondsLength", 4);
        // The server cuts the upload at the given byte count, 700 unless "cutAt" is set, so the
        // item must resume.
        server.cutUploadAt(Integer.parseInt(System.getProperty("cutAt", "700")));
        sendScreen(host, server, session, "INTIAL");
        String merged = session.getFiles(MediaKind.SCREEN).get(0);
        System.out.println("merged and trimmed: " + merged + ", " + new PLMediaFile(merged).getDurationMs() + " ms");
        // Compares what the server holds with the merged file's length after the resume.
        System.out.println("the server holds " + server.upload(session.id, "screen.mp4").length + " of " + new File(merged).length() + " bytes");
        // Set back to 0 so the later sessions are not trimmed.
        GalveraNativeBridge.setInt("maxRecordingSecondsLength", 0);

        RecordingSession restored = recording(1);
        byte[] file = Files.readAllBytes(new File(restored.getFiles(MediaKind.SCREEN).get(0)).toPath());
        // A first chunk is put straight on the server, as an earlier run would have left it,
        // before the restored item resumes.
        HttpPut put = new HttpPut(GalveraRequest.resolveUrl("/sessions/" + restored.id + "/files?identifier=screen.mp4"));
        // Bytes 0 to 599 of the whole length: the first 600 bytes.
        put.setHeader("Content-Range", "bytes 0-599/" + file.length);
        put.setEntity(new ByteArrayEntity(Arrays.copyOf(file, 600)));
        GalveraRequest.perform(put);
        System.out.println("an upload restored from the session's saved JSON, the server holding 600 of " + file.length + " bytes from an earlier run:");
        // The item is restored as resumed, so it continues from what the server holds instead of
        // starting over.
        sendScreen(host, server, restored, "RESUMED");
        // Arrays.equals checks that the resumed upload gives the server exactly the file's bytes.
        System.out.println("the server holds " + server.upload(restored.id, "screen.mp4").length + " of " + file.length + " bytes, the same bytes: "
                + Arrays.equals(file, server.upload(restored.id, "screen.mp4")));

        RecordingSession missing = recording(1);
        // The file is deleted after the session was saved, so the session still lists it.
        new File(missing.getFiles(MediaKind.SCREEN).get(0)).delete();
        System.out.println("a session whose file is missing:");
        UploadItem item = sendScreen(host, server, missing, "INTIAL");
        // failureCount shows how many tries were made before the item failed.
        System.out.println("  after " + item.failureCount + " failures the session reports " + missing.uploadError);
        server.stop();
    }

    /** A session of screen parts (3 s each, MP4s made here) that the game recorded. */
    private static RecordingSession recording(int parts) throws Exception {
        // Each part gets its path from newFilePath, so the session lists it in order.
        RecordingSession session = new RecordingSession();
        for (int i = 0; i < parts; i++) Mp4Maker.make(new File(session.newFilePath(MediaKind.SCREEN)), 3000);
        // Saved before it is registered, so the session's JSON exists for the uploads that restore
        // from it.
        session.save();
        MediaRegistry.projectsByName.put(session.id, session);
        return session;
    }

    /** Uploads the session's screen item, restored in the given status, until it completes or fails; time passes for its retries. */
    private static UploadItem sendScreen(UnityPlayerActivity host, ApiServer server, RecordingSession session, String status) throws Exception {
        // The uploader is restored from JSON with one SCREEN item in the given status, as after a
        // restart.
        session.uploader.fromJson(new JSONObject().put("status", status).put("upload_items",
                new JSONArray().put(new JSONObject().put("status", status).put("item_identifier", "SCREEN"))));
        // The one restored item is the first in the list.
        UploadItem item = session.uploader.items.get(0);
        // Only item events print; the session callbacks are left empty.
        session.uploader.addListener(new UploadCallback() {
            public void onSessionStarted(UploadSession s) { }
            public void onSessionComplete(UploadSession s) { }
            public void onItemProgress(UploadItem i) { System.out.println("  progress " + i.uploadedBytes + "/" + i.totalSize); }
            public void onItemComplete(UploadItem i) { System.out.println("  complete: " + i.response); }
            public void onItemFailed(UploadItem i, Exception e) { System.out.println("  failed: " + e); }
        });
        // Queues the item; the loop below gives it time to run.
        item.queueUpload();
        UploadSession.UploadStatus seen = null;
        // At most 2000 rounds, about 110 ms each with a 100 ms looper idle and a 10 ms sleep,
        // until the item completes or fails.
        for (int i = 0; i < 2000 && item.status != UploadSession.UploadStatus.COMPLETED && item.status != UploadSession.UploadStatus.FAILED; i++) {
            // Android.runUploads runs the upload work queued for the application before the looper
            // moves on.
            Android.runUploads(host.getApplication());
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
            // Prints only when the status changes, with the bytes the server holds at that moment.
            if (item.status != seen) {
                seen = item.status;
                System.out.println("  item " + seen + ", the server holds " + server.upload(session.id, "screen.mp4").length + " bytes");
            }
        }
        return item;
    }

    /** Facebook login from the auth page: the SDK flag on, off, and a cancelled login. */
    private void facebook(UnityPlayerActivity host) throws Exception {
        ApiServer server = apiServer();
        // The auth screen is built with a client id, without a login request.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, new Intent().putExtra("client_id", "game-1")).setup().get();
        ShadowWebView page = Shadows.shadowOf(auth.authView.webView);
        // getNextStartedActivityForResult removes each intent, so this drains what earlier parts
        // started.
        while (Shadows.shadowOf(auth).getNextStartedActivityForResult() != null) {
            // screens earlier parts opened
        }
        // Each run's name is also its callback id, so each answer can be told apart on the page.
        for (String run : new String[]{"cancelled", "on", "off"}) {
            // The SDK flag is on for "cancelled" and "on" and off only for "off".
            server.setFacebookSdkEnabled(!run.equals("off"));
            auth.bridge.ai_socialNetworkLogin("facebook", run);
            // peek leaves the intent in place, so it can be read again to build the opened screen.
            Wait.until(() -> Shadows.shadowOf(auth).peekNextStartedActivityForResult() != null);
            // The screen is built from the class named in the intent, so the output shows which
            // screen the flag chose.
            Activity opened = Robolectric.buildActivity(Class.forName(Shadows.shadowOf(auth).peekNextStartedActivityForResult().intent
                    .getComponent().getClassName()).asSubclass(Activity.class), Shadows.shadowOf(auth).peekNextStartedActivityForResult().intent).setup().get();
            System.out.println("flag " + (run.equals("off") ? "off" : "on") + ": " + opened.getClass().getSimpleName() + " " + opened.getIntent().getExtras());
            // The "cancelled" run hands the login screen a cancelled result with that request
            // code.
            if (run.equals("cancelled")) ((com.galvera.Galvera.communication.facebook.FacebookLoginActivity) opened).onActivityResult(64206, Activity.RESULT_CANCELED, null);
            // The "off" run leaves the screen with back.
            if (run.equals("off")) opened.onBackPressed();
            // Lets the login dialog's time pass before the result goes back.
            run(com.facebook.Session.LOGIN_DIALOG_MILLIS);
            Android.returnResult(auth, opened);
            // Waits until the page got the callback for this run's id.
            Wait.until(() -> String.valueOf(page.getLastEvaluatedJavascript()).contains("callback_" + run));
            System.out.println("  the page got " + page.getLastEvaluatedJavascript());
        }
        server.stop();
    }

    /** Inserts two clips (MP4s made here) into a main video, then asks with no clips at all. */
    private void compose(UnityPlayerActivity host) throws Exception {
        File dir = host.getExternalCacheDir();
        // A 6 s main video and two clips: 1.2 s at start time 1000 and 0.8 s at start time 4000.
        JSONArray videos = new JSONArray()
                .put(new JSONObject().put("videoPath", Mp4Maker.make(new File(dir, "main.mp4"), 6000).getPath()))
                .put(new JSONObject().put("videoPath", Mp4Maker.make(new File(dir, "clip1.mp4"), 1200).getPath()).put("startTime", 1000))
                .put(new JSONObject().put("videoPath", Mp4Maker.make(new File(dir, "clip2.mp4"), 800).getPath()).put("startTime", 4000));
        // A one-slot array the listener fills with the path, or with "failed: " and the reason.
        final String[] done = new String[1];
        ShortVideoComposeManager composer = new ShortVideoComposeManager(host, new ComposeProgressListener() {
            public void onComposeProgress(int progress) { System.out.println("progress " + progress); }
            public void onComposeSuccess(String path) { done[0] = path; }
            public void onComposeFailed(String reason) { done[0] = "failed: " + reason; }
        });
        String json = new JSONObject().put("videoPathArr", videos).toString();
        System.out.println("composeVideo " + json);
        composer.composeVideo(json);
        // Waits up to 300 times 10 ms for either outcome.
        for (int wait = 0; wait < 300 && done[0] == null; wait++) run(10);
        System.out.println("result: " + done[0] + ", " + new PLMediaFile(done[0]).getDurationMs() + " ms");
        done[0] = null;
        // Only the main video, with no clips to insert.
        composer.composeVideo(new JSONObject().put("videoPathArr", new JSONArray().put(videos.get(0))).toString());
        // Printed without running the looper, so it shows only what composeVideo reported before
        // returning.
        System.out.println("no clips: " + done[0]);
    }

    /** Hands sung audio to ASRManager (here its text stands for the PCM) and prints each result. */
    private void asr(UnityPlayerActivity host) throws Exception {
        // The shared manager; create binds it to the host.
        ASRManager asr = ASRManager.getInstance();
        asr.create(host);
        final String[] result = new String[1];
        asr.setOnRecognizeFinish(json -> result[0] = json);
        // With the "input" property set, it is the only take; otherwise two non-empty takes and an
        // empty one.
        String[] takes = System.getProperty("input") != null ? new String[]{input} : new String[]{"哆来咪", "小星星亮晶晶", ""};
        for (int i = 0; i < takes.length; i++) {
            result[0] = null;
            // The take's text bytes in UTF-8 are handed over as the audio, with its index, and
            // start is given the same index.
            asr.setData(takes[i].getBytes("UTF-8"), i);
            asr.start(i);
            // Waits up to 200 times 10 ms for the recognition result.
            for (int wait = 0; wait < 200 && result[0] == null; wait++) run(10);
            System.out.println("\"" + takes[i] + "\" -> " + result[0]);
        }
        // Destroyed once all takes are done.
        asr.destroy();
    }

    /** Lets Robolectric's looper run the app's main thread for a while. */
    private static void run(long millis) throws InterruptedException {
        // idleMainLooper moves the paused looper's clock forward and runs the tasks due; the sleep
        // then gives real threads the same span. run(0) runs only what is already due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        Thread.sleep(millis);
    }

    /** Plays three songs (files made here) through PlayerControl and prints its events. */
    private void music(UnityPlayerActivity host) throws Exception {
        // Android's part: MusicService runs and binds, and the decoder knows each file's length.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        // Binding to MusicService then hands back the running service's binder, so PlayerControl
        // talks to it.
        Shadows.shadowOf(host.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(host, MusicService.class), service.onBind(null));
        // Three empty MP3 files, each declared to the shadow player as 5000 ms long, with ids 100
        // to 102.
        JSONArray songs = new JSONArray();
        for (int i = 0; i < 3; i++) {
            File file = new File(host.getCacheDir(), "song" + i + ".mp3");
            new FileOutputStream(file).close();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
            songs.put(new JSONObject().put("id", 100 + i).put("title", "Song " + i).put("url", file.getPath()));
        }
        PlayerControl player = PlayerControl.getInstance();
        // Every player event is printed, so the output shows the order of state, index, completion
        // and error events.
        player.setCallback(new PlayerEventListener() {
            public void OnCompletionCallback() { System.out.println("  event: completion"); }
            public void OnIndexChangedCallback(int index) { System.out.println("  event: index " + index); }
            public void OnErrorCallback(int what, String extra) { System.out.println("  event: error " + what + " " + extra); }
            public void OnStateChangedCallback(int state) { System.out.println("  event: state " + state); }
        });
        // The song list goes in as a JSON string.
        player.create(host, songs.toString());
        run(0);
        System.out.println("play");
        player.play();
        run(1000);
        // The player reports time played and duration in seconds.
        System.out.println("  playing " + player.isPlaying() + ", id " + player.getCurrentId() + ", " + player.getCurrentTimePlayed() + "/" + player.getDuration() + " s");
        System.out.println("next");
        player.playNext();
        run(100);
        System.out.println("seek 3");
        // Seeks to 3 s of the second song.
        player.seek(3);
        run(100);
        System.out.println("  index " + player.getCurrentIndex() + ", " + player.getCurrentTimePlayed() + "/" + player.getDuration() + " s");
        System.out.println("pause");
        player.pause();
        System.out.println("play index 5 of 3");
        // Index 5 lies past the last index, 2, so this shows the player's answer to an index out
        // of range.
        player.playWithIndex(5);
        run(100);
        System.out.println("  playing " + player.isPlaying() + ", id " + player.getCurrentId());
        System.out.println("the app goes to the background");
        // Started and then stopped for the host, as when the app goes to the background.
        player.onActivityStarted(host);
        player.onActivityStopped(host);
        // Prints the title of each notification the player posted.
        NotificationManager notifications = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : Shadows.shadowOf(notifications).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.getString("android.title"));
        }
        player.free();
    }

    /**
     * Prints three device values read from IMusicApplication.
     */
    private void device() {
        System.out.println("getDeviceInfo: " + IMusicApplication.getDeviceInfo());
        System.out.println("getAndroidId: " + IMusicApplication.getAndroidId());
        System.out.println("getDevicesId: " + IMusicApplication.getDevicesId());
    }

    /** Starts the crash log, crashes a game thread and prints the log. */
    private void crash(UnityPlayerActivity host) throws Exception {
        // The crash log is written to external storage, which must be mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Kept to be put back after the crash, whatever handler S_Init installed.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The "logPath" property, or the app's "game_logs" folder with a trailing slash.
        String dir = System.getProperty("logPath", host.getExternalFilesDir("game_logs") + "/");
        CrashHandler.GetInstance().S_Init((msg, level, detail) -> System.out.println("crash callback: " + msg), dir);
        // A thread named "game" throws with the input as its message, so its uncaught exception
        // reaches the crash handler.
        Thread game = new Thread(() -> {
            throw new IllegalStateException(input);
        }, "game");
        game.start();
        // join returns only after the thread's uncaught exception has been handled, so the log is
        // written by then.
        game.join();
        Thread.setDefaultUncaughtExceptionHandler(before);
        // The crash log file is read from the same folder S_Init was given.
        File log = new File(dir, "crash.trace.txt");
        System.out.println(log + ":\n" + new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    /**
     * Calls each entry point the game receives messages on, with the same input, and counts the
     * messages UnityPlayer recorded.
     */
    private void bridge(UnityPlayerActivity host) {
        host.openUnity(input);
        UnityPlayerActivity.payResultToUnity(input);
        UnityPlayerActivity.h5payResultToUnity(input);
        UnityPlayerActivity.payFeedbackToUnity(input);
        // Takes no input; it is counted with the other messages.
        UnityPlayerActivity.netWorkChanged();
        System.out.println("the game received " + UnityPlayer.sentMessages.size() + " messages");
    }
}
