/*
 * Registers four fake encoders with Robolectric's codec list before each test. It then checks what
 * CodecInfo.queryCodecs publishes through GalveraNativeBridge, and which colour formats
 * applyEncoderHints picks with and without a server hint in SessionStore.successJson.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import app.upload.SessionStore;

import com.galvera.Galvera.communication.GalveraNativeBridge;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class CodecInfoTest {
    private static final int NV12 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    private static final int SURFACE = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;

    /**
     * Video MIME types get a 1280x720 format and others a 44100 Hz stereo audio format. Colour
     * formats and an AVC Baseline level 3.1 profile are added only when formats are given, so the
     * AAC entry has neither.
     */
    private static void addEncoder(String name, String mime, int... colorFormats) {
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(mime.startsWith("video") ? MediaFormat.createVideoFormat(mime, 1280, 720)
                        : MediaFormat.createAudioFormat(mime, 44100, 2))
                .setIsEncoder(true);
        if (colorFormats.length > 0) {
            caps.setColorFormats(colorFormats);
            caps.setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{profile(MediaCodecInfo.CodecProfileLevel.AVCLevel31)});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(caps.build()).build());
    }

    private static MediaCodecInfo.CodecProfileLevel profile(int level) {
        MediaCodecInfo.CodecProfileLevel pl = new MediaCodecInfo.CodecProfileLevel();
        pl.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        pl.level = level;
        return pl;
    }

    @Before
    public void deviceEncoders() {
        // Order matters here: OMX.first.avc is the first AVC entry, and its NV12 is what gets
        // chosen without a hint.
        addEncoder("OMX.first.avc", "video/avc", NV12);
        addEncoder("OMX.second.avc", "video/avc", SURFACE);
        addEncoder("OMX.only.aac", "audio/mp4a-latm");
        addEncoder("c2.other.avc", "video/avc", NV12);
        // queryCodecs must run after every addCodec call, because it reads the list as it stands
        // at that moment.
        CodecInfo.queryCodecs();
    }

    @After
    public void noHints() {
        // Clears the hint so the next test starts without one.
        SessionStore.successJson = new JSONObject();
    }

    @Test
    public void encodersAreListedAndTheFirstKnownOneIsChosen() throws Exception {
        String avc = GalveraNativeBridge.getProperty("encoder-avc", "");
        // Both OMX AVC encoders are listed but the c2 one is not. The list itself is the failure
        // message.
        assertTrue(avc, avc.contains("OMX.first.avc") && avc.contains("OMX.second.avc") && !avc.contains("c2.other"));
        assertTrue(GalveraNativeBridge.getProperty("encoder-aac", "").contains("OMX.only.aac"));
        CodecInfo.applyEncoderHints();
        assertArrayEquals(new int[]{NV12}, (int[]) GalveraNativeBridge.get("encoder-color-formats"));
    }

    @Test
    public void aHintPicksItsEncoderAndColorFormat() throws Exception {
        // The hint names the second encoder and the Surface colour format.
        SessionStore.successJson = new JSONObject().put("encoder-video-hint", new JSONObject()
                .put("mime-type", "video/avc").put("name", "OMX.second.avc").put("format", SURFACE).put("type", 1));
        CodecInfo.applyEncoderHints();
        assertArrayEquals(new int[]{SURFACE}, (int[]) GalveraNativeBridge.get("encoder-color-formats"));
        // The chosen format is also stored as a single int under encoder-color-format.
        assertEquals(SURFACE, GalveraNativeBridge.getInt("encoder-color-format", 0));
    }
}
