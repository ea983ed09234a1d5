/*
 * Discovers the device's encoders for AVC, MPEG-4 video and AAC audio and describes each one: its
 * color formats, a size, bitrate and frame-rate ceiling taken from its highest reported level, and
 * whether it takes surface input. queryCodecs fills the three static lists through listEncoders
 * and createCodecInfo, then sends each list to native code as JSON through GalveraNativeBridge.
 * applyEncoderHints reads those lists, so it must run after queryCodecs. It picks
 * selectedVideoCodec and selectedAudioCodec, preferring a codec named in a stored session hint and
 * otherwise falling back to the first AVC, then MPEG-4, then AAC encoder. All of this state is
 * static and shared by every caller.
 */
package app.codec;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.galvera.Galvera.communication.GalveraNativeBridge;

import app.util.JsonUtils;
import app.upload.SessionStore;
import app.device.GalveraLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class CodecInfo {
    /**
     * Set by queryCodecs only when at least one matching encoder exists; otherwise it stays null
     * or keeps the value from an earlier call, so readers check for null as well as for an empty
     * list.
     */
    public static ArrayList<CodecInfo> avcCodecs = null;
    public static ArrayList<CodecInfo> mpeg4Codecs = null;
    public static ArrayList<CodecInfo> aacCodecs = null;

    /**
     * Chosen by applyEncoderHints, which resets both to null at the start of each call.
     */
    public static CodecInfo selectedVideoCodec = null;
    public static CodecInfo selectedAudioCodec = null;

    /**
     * Platform descriptor this entry wraps; hints are matched against its name.
     */
    public MediaCodecInfo codecInfo = null;
    public String mimeType = null;

    /**
     * Width and height stay -1 for audio codecs, because only the video branch of createCodecInfo
     * sets them.
     */
    public int width = -1;
    public int height = -1;
    public double frameRate = 0;
    /**
     * In bits per second, since createCodecInfo multiplies the level table's kbit/s value by 1000.
     */
    public int bitrate = 0;
    /**
     * Color formats the encoder accepts for this mime type; null for audio entries.
     */
    public int[] colorFormats = null;
    /**
     * True only for AVC encoders that list COLOR_FormatSurface on API 18 or later.
     */
    public boolean surfaceSupported = false;

    /**
     * API gates: querying codecs needs Jelly Bean, and the surface check needs Jelly Bean MR2.
     */
    private static final int MEDIACODEC_MIN_API_LEVEL = Build.VERSION_CODES.JELLY_BEAN;
    private static final int MEDIACODEC_SURFACE_API_LEVEL = Build.VERSION_CODES.JELLY_BEAN_MR2;

    /**
     * Creates a new CodecInfo instance
     * @return CodecInfo
     */
    public static CodecInfo createCodecInfo(MediaCodecInfo codecInfo, String mimeType) {
        // If the codec reports no profile levels, maxProfile and maxLevel stay 0, and 0 matches
        // none of the level cases below.
        int maxProfile = 0;
        int maxLevel = 0;
        int level;
        
        CodecInfo codec = new CodecInfo();
        
        codec.codecInfo = codecInfo;
        codec.mimeType = mimeType;

        // Only video types get capabilities, limits and the surface check; audio entries come back
        // with just codecInfo and mimeType set.
        if (mimeType.contains("video")) {
            MediaCodecInfo.CodecCapabilities cc = getCapabilities(codecInfo, mimeType);
            if (cc == null) {
                // A codec with no capabilities for this type gives null, and queryCodecs skips
                // null results.
                return null;
            }

            codec.colorFormats = cc.colorFormats;

            // Retrieve the profile and level of highest level
            for (MediaCodecInfo.CodecProfileLevel pl : cc.profileLevels) {
                // Keeps the profile paired with the largest level value, and the first entry wins
                // on equal levels. Android's level constants grow with the level, so this picks
                // the most capable entry.
                level = pl.level;
                
                if (level > maxLevel) {
                    maxProfile = pl.profile;
                    maxLevel = level;
                }
            }

            // Prepare the profile and codec info
            int width;
            int height;
            int bitrate;
            double frameRate;

            if (mimeType.equals("video/avc")) {
                StringBuilder profileSB = new StringBuilder("Profile: ");

                String profileStr;
                switch (maxProfile) {
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline: profileStr = "AVCProfileBaseline"; break;
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileMain: profileStr = "AVCProfileMain"; break;
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended: profileStr = "AVCProfileExtended"; break;
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh: profileStr = "AVCProfileHigh"; break;
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10: profileStr = "AVCProfileHigh10"; break;
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422: profileStr = "AVCProfileHigh422"; break;
                    case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444: profileStr = "AVCProfileHigh444"; break;
                    default:
                        profileStr = "not found(" + maxProfile + ")";
                }
                profileSB.append(profileStr);

                // Maps the AVC level to a width, height, bitrate in kbit/s and frame rate, used as
                // this encoder's ceiling. For example, AVCLevel31 gives 1280x720 at 14000 kbit/s
                // and 30 fps.
                switch (maxLevel) {
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel1:
                        width = 176;
                        height = 144;
                        bitrate = 64;
                        frameRate = 15;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel1b:
                        width = 176;
                        height = 144;
                        bitrate = 128;
                        frameRate = 15;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel11:
                        width = 320;
                        height = 240;
                        bitrate = 192;
                        frameRate = 10;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel12:
                        width = 320;
                        height = 240;
                        bitrate = 384;
                        frameRate = 20;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel13:
                        width = 352;
                        height = 288;
                        bitrate = 768;
                        frameRate = 30;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel2:
                        width = 352;
                        height = 288;
                        bitrate = 2000;
                        frameRate = 30;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel21:
                        width = 352;
                        height = 480;
                        bitrate = 4000;
                        frameRate = 30;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel22:
                        width = 720;
                        height = 480;
                        bitrate = 4000;
                        frameRate = 15;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel3:
                        width = 720;
                        height = 480;
                        bitrate = 10000;
                        frameRate = 30;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel31:
                        width = 1280;
                        height = 720;
                        bitrate = 14000;
                        frameRate = 30;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel32:
                        width = 1280;
                        height = 1024;
                        bitrate = 20000;
                        frameRate = 42.2;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel4:
                        width = 1920;
                        height = 1080;
                        bitrate = 20000;
                        frameRate = 30.1;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel41:
                        width = 1920;
                        height = 1080;
                        bitrate = 50000;
                        frameRate = 30.1;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel42:
                        width = 2048;
                        height = 1080;
                        bitrate = 50000;
                        frameRate = 60.0;
                        break;
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel5:
                        width = 2560;
                        height = 1920;
                        bitrate = 135000;
                        frameRate = 26.7;
                        break;
                    default:
                        // Unknown levels, including 0 when no profile levels were reported, log a
                        // warning and then fall through to the Level 5.1 values: 4096x2048 at
                        // 240000 kbit/s and 30 fps.
                        GalveraLog.logWarning("CodecProfileLevel unknown, falling to default");
                    case MediaCodecInfo.CodecProfileLevel.AVCLevel51:
                        width = 4096;
                        height = 2048;
                        bitrate = 240000;
                        frameRate = 30;
                }
            } else if (mimeType.equals("video/mp4v-es")) {
                StringBuilder profileSB = new StringBuilder("Profile: ");

                String profileStr;
                switch (maxProfile) {
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimple: profileStr = "MPEG4ProfileSimple"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleScalable: profileStr = "MPEG4ProfileSimpleScalable"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileCore: profileStr = "MPEG4ProfileCore"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileMain: profileStr = "MPEG4ProfileMain"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileNbit: profileStr = "MPEG4ProfileNbit"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileScalableTexture: profileStr = "MPEG4ProfileScalableTexture"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleFace: profileStr = "MPEG4ProfileSimpleFace"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleFBA: profileStr = "MPEG4ProfileSimpleFBA"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileBasicAnimated: profileStr = "MPEG4ProfileBasicAnimated"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileHybrid: profileStr = "MPEG4ProfileHybrid"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedRealTime: profileStr = "MPEG4ProfileAdvancedRealTime"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileCoreScalable: profileStr = "MPEG4ProfileCoreScalable"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedCoding: profileStr = "MPEG4ProfileAdvancedCoding"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedCore: profileStr = "MPEG4ProfileAdvancedCore"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedScalable: profileStr = "MPEG4ProfileAdvancedScalable"; break;
                    case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedSimple: profileStr = "MPEG4ProfileAdvancedSimple"; break;
                    default:
                        profileStr = "not found(" + maxProfile + ")";
                }
                profileSB.append(profileStr);

                // The same kind of mapping for MPEG-4 levels; Level 4 and Level 4a share their
                // values.
                switch (maxLevel) {
                    case MediaCodecInfo.CodecProfileLevel.MPEG4Level0:
                        width = 176;
                        height = 144;
                        bitrate = 64;
                        frameRate = 15;
                        break;

                    case MediaCodecInfo.CodecProfileLevel.MPEG4Level0b:
                        width = 176;
                        height = 144;
                        bitrate = 128;
                        frameRate = 15;
                        break;

                    case MediaCodecInfo.CodecProfileLevel.MPEG4Level1:
                        width = 176;
                        height = 144;
                        bitrate = 128;
                        frameRate = 30;
                        break;

                    case MediaCodecInfo.CodecProfileLevel.MPEG4Level2:
                        width = 256;
                        height = 192;
                        bitrate = 384;
                        frameRate = 30;
                        break;

                    case MediaCodecInfo.CodecProfileLevel.MPEG4Level3:
                        width = 352;
                        height = 288;
                        bitrate = 1500;
                        frameRate = 30;
                        break;

                    case MediaCodecInfo.CodecProfileLevel.MPEG4Level4:
                    case MediaCodecInfo.CodecProfileLevel.MPEG4Level4a:
                        width = 352;
                        height = 576;
                        bitrate = 3000;
                        frameRate = 30;
                        break;

                    case MediaCodecInfo.CodecProfileLevel.MPEG4Level5:
                        width = 720;
                        height = 576;
                        bitrate = 8000;
                        frameRate = 30;
                        break;

                    default:
                        // Unlisted MPEG-4 levels set every limit to 0, unlike AVC, which assumes
                        // the top level.
                        width = 0;
                        height = 0;
                        bitrate = 0;
                        frameRate = 0;
                        break;
                }
            } else {
                // Video types other than AVC and MPEG-4 are not described and give null.
                return null;
            }

            codec.width = width;
            codec.height = height;
            // Converts kbit/s to bit/s, so 14000 becomes 14,000,000.
            codec.bitrate = bitrate * 1000;
            codec.frameRate = frameRate;

            // Surface input is checked only on API 18 and later and only for AVC, so MPEG-4
            // entries keep surfaceSupported false.
            if (Build.VERSION.SDK_INT >= MEDIACODEC_SURFACE_API_LEVEL) {
                if (mimeType.equals("video/avc")) {
                    for (int format : codec.colorFormats) {
                        if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                            codec.surfaceSupported = true;
                            break;
                        }
                    }
                }
            }

            codec.toString();
        }

        return codec;
    }

    /**
     * Builds a bracketed, comma-separated list of codec names for logging: codecs named A and B
     * give "[A, B]", and an empty collection gives "[]".
     */
    public static String joinCodecNames(Collection<MediaCodecInfo> collection) {
        Iterator<MediaCodecInfo> it = collection.iterator();
        if (! it.hasNext()){
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        // The loop ends only through the return after the last element, so no separator follows
        // the final name.
        for (;;) {
            MediaCodecInfo codecInfo = it.next();
            sb.append(codecInfo.getName());
            if (!it.hasNext()) {
                return sb.append(']').toString();
            }
            sb.append(',').append(' ');
        }
    }

    /**
     * Returns each encoder whose name starts with "OMX." and whose supported types include
     * mimeType, ignoring case, in the platform's list order. Order matters because the first entry
     * becomes the default selection.
     */
    public static ArrayList<MediaCodecInfo> listEncoders(String mimeType) {
        int numCodecs;

        try {
            // If the codec count cannot be read, the result is an empty list rather than an
            // exception.
            numCodecs = MediaCodecList.getCodecCount();
        } catch (Exception ignored) {
            numCodecs = 0;
        }

        ArrayList<MediaCodecInfo> codecInfos = new ArrayList<>();

        for (int i = 0; i < numCodecs; i++) {
            try {
                // Each index is tried on its own, so a codec that throws is skipped and the scan
                // goes on.
                MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);

                String[] types = codec.getSupportedTypes();

                if (true == codec.isEncoder()) {
                    if (!codec.getName().startsWith("OMX.")) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append("Skipping '");
                        sb.append(codec.getName());
                        sb.append("'.");
                        continue;
                    }
                    // A codec is added once for each matching entry in its type list, so a type
                    // listed twice would add it twice.
                    for (String type : types) {
                        if (type.equalsIgnoreCase(mimeType)) {
                            codecInfos.add(codec);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return codecInfos;
    }

    /**
     * Returns true if any entry is one of the listed YUV420 variants, YCrYCb or the surface
     * format. An empty array gives false and a null array throws, so callers check for null first.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public static boolean hasKnownColorFormat(int[] colorFormats) {
        boolean hasKnownColorFormat = false;
        for (int format : colorFormats) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ||
                    format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar ||
                    format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYCrYCb ||
                    format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar ||
                    format == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar ||
                    format == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface ||
                    format == MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar) {
                hasKnownColorFormat = true;
            }
        }
        return hasKnownColorFormat;
    }

    /**
     * Returns the capabilities for the first supported type equal to mimeType, ignoring case. It
     * gives null for a null codecInfo, when no type matches, or when every matching lookup throws
     * or returns null.
     */
    public static MediaCodecInfo.CodecCapabilities getCapabilities(MediaCodecInfo codecInfo, String mimeType) {
        if (codecInfo == null) {
            return null;
        }

        for (String t : codecInfo.getSupportedTypes()) {
            if (t.equalsIgnoreCase(mimeType)) {
                MediaCodecInfo.CodecCapabilities cc = null;
                try {
                    // A lookup that throws is swallowed, and the search moves on to any later
                    // matching type.
                    cc = codecInfo.getCapabilitiesForType(t);
                } catch (Exception ignored) {}
                if (cc != null) {
                    return cc;
                }
            }
        }

        return null;
    }
    
    /**
     * Queries media codecs and stores info on those that do match our needs 
     */
    public static void queryCodecs() {
        // We only query codecs on Jelly Bean and later.
        if (Build.VERSION.SDK_INT < MEDIACODEC_MIN_API_LEVEL) {
            return;
        }
        
        // Keep count of time spent for debugging purposes
        long startTime = System.currentTimeMillis();

        // Query Codec Info
        ArrayList<MediaCodecInfo> avcCodecInfos = listEncoders("video/avc");
        // Each mime type follows the same steps: list the encoders, wrap each with
        // createCodecInfo, keep the non-null results and send their JSON array to native under an
        // encoder-* key. A type with no encoders leaves its static list untouched and sends
        // nothing.
        if (!avcCodecInfos.isEmpty()) {
            if (avcCodecInfos.size() != 1) {
                GalveraLog.logInfo("Multiple video codecs found for video/avc: " + joinCodecNames(avcCodecInfos));
            }
            
            // A new list replaces an earlier result only here, after encoders were found.
            avcCodecs = new ArrayList<>();
            JSONArray avcCodecsJson = new JSONArray();
            for (MediaCodecInfo codecInfo : avcCodecInfos) {
                // A failure while describing one codec drops only that codec; the others are still
                // added.
                try {
                    CodecInfo codec = createCodecInfo(codecInfo, "video/avc");
                    if (codec != null) {
                        avcCodecs.add(codec);
                        avcCodecsJson.put(codec.toJson());
                    }
                } catch (Exception ignored) {
                }
            }

            // Holds mime-type, name and color formats for each codec, built by toJson; it is "[]"
            // if every codec was dropped.
            GalveraNativeBridge.setString("encoder-avc", avcCodecsJson.toString());
        }

        ArrayList<MediaCodecInfo> mpeg4CodecInfos = listEncoders("video/mp4v-es");
        if (!mpeg4CodecInfos.isEmpty()) {
            if (mpeg4CodecInfos.size() != 1) {
                GalveraLog.logInfo("Multiple video codecs found for video/mp4v-es: " + joinCodecNames(mpeg4CodecInfos));
            }
            
            mpeg4Codecs = new ArrayList<>();
            JSONArray mpeg4CodecsJson = new JSONArray();
            for (MediaCodecInfo codecInfo : mpeg4CodecInfos) {
                try {
                    CodecInfo codec = createCodecInfo(codecInfo, "video/mp4v-es");
                    if (codec != null) {
                        mpeg4Codecs.add(codec);
                        mpeg4CodecsJson.put(codec.toJson());
                    }
                } catch (Exception ignored) {
                }
            }

            GalveraNativeBridge.setString("encoder-mpeg4", mpeg4CodecsJson.toString());
        }

        ArrayList<MediaCodecInfo> aacCodecInfos = listEncoders("audio/mp4a-latm");
        if (!aacCodecInfos.isEmpty()) {
            if (aacCodecInfos.size() != 1) {
                GalveraLog.logInfo("Multiple audio codecs found for audio/mp4a-latm: " + joinCodecNames(aacCodecInfos));
            }
            
            // Audio entries carry no limits, so their JSON has only mime-type and name.
            aacCodecs = new ArrayList<>();
            JSONArray aacCodecsJson = new JSONArray();
            for (MediaCodecInfo codecInfo : aacCodecInfos) {
                try {
                    CodecInfo codec = createCodecInfo(codecInfo, "audio/mp4a-latm");
                    if (codec != null) {
                        aacCodecs.add(codec);
                        aacCodecsJson.put(codec.toJson());
                    }
                } catch (Exception ignored) {
                }
            }

            GalveraNativeBridge.setString("encoder-aac", aacCodecsJson.toString());
        }
        
        // Log execution time
        GalveraLog.logInfo("Codec query took " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Applies stored encoder hints, selects the video and audio codecs and passes their details to native
     * */
    public static void applyEncoderHints() {
        // We only apply hints on Jelly Bean 4.1+ devices
        if (Build.VERSION.SDK_INT < MEDIACODEC_MIN_API_LEVEL) {
            return;
        }
        
        // Reset previously selected codecs
        selectedVideoCodec = null;
        selectedAudioCodec = null;

        // Read once so that both hint blocks are skipped together when the session store is
        // disabled; the fallbacks below still run.
        boolean sessionStoreDisabled = SessionStore.isDisabled();

        // Apply video hints first
        HashMap<String, Object> videoEncoder = (HashMap<String, Object>) JsonUtils.unwrap(SessionStore.getJsonObject("encoder-video-hint"));
        // The stored hint is unwrapped into a map. A value of the wrong type throws
        // ClassCastException, and a missing mime-type throws on equals; both are caught below, so
        // the hint is then ignored.
        if (videoEncoder != null && !sessionStoreDisabled) {
            try {
                // For format, type and padding, 0 means no hint was given; format and type go to
                // native only when both are nonzero.
                Integer format = 0; //MediaCodecInfo.CodecCapabilities.COLOR_FormatUnknown
                if (videoEncoder.containsKey("format")) {
                    format = (Integer) videoEncoder.get("format");
                }

                Integer type = 0;
                if (videoEncoder.containsKey("type")) {
                    type = (Integer) videoEncoder.get("type");
                }

                Boolean workaroundNv12 = false;
                if (videoEncoder.containsKey("workaround-nv12")) {
                    workaroundNv12 = (Boolean) videoEncoder.get("workaround-nv12");
                }

                Integer workaroundPadding = 0;
                if (videoEncoder.containsKey("workaround-padding")) {
                    workaroundPadding = (Integer) videoEncoder.get("workaround-padding");
                }

                String mimeType = (String) videoEncoder.get("mime-type");
                String name = (String) videoEncoder.get("name");

                // Find the hinted codec by name
                if (mimeType.equals("video/avc")) {
                    // The hinted name must equal a discovered encoder's name exactly. An unknown
                    // name leaves selectedVideoCodec null, so the fallback below chooses instead.
                    if (avcCodecs != null && !avcCodecs.isEmpty()) {
                        for (CodecInfo codec : avcCodecs) {
                            if (codec.codecInfo.getName().equals(name)) {
                                selectedVideoCodec = codec;
                                break;
                            }
                        }
                    }
                } else if (mimeType.equals("video/mp4v-es")) {
                    if (mpeg4Codecs != null && !mpeg4Codecs.isEmpty()) {
                        for (CodecInfo codec : mpeg4Codecs) {
                            if (codec.codecInfo.getName().equals(name)) {
                                selectedVideoCodec = codec;
                                break;
                            }
                        }
                    }
                }

                // Hinted color settings reach native only when the hinted codec is among the
                // discovered encoders.
                if (selectedVideoCodec != null) {
                    // If we have received hints, set them to native as well
                    if (format != 0 && type != 0) {
                        final StringBuilder sb = new StringBuilder();
                        sb.append("Setting server colorFormat ");
                        sb.append(format);
                        sb.append(" with colorFormatType ");
                        sb.append(type);

                        GalveraNativeBridge.setInt("encoder-color-format", format);
                        GalveraNativeBridge.setInt("encoder-color-format-type", type);
                        
                        // The NV12 and padding workarounds are sent only together with a color
                        // format and type, and only when true or nonzero.
                        if (workaroundNv12 == true) {
                            GalveraNativeBridge.setBoolean("encoder-workaround-nv12", workaroundNv12);
                        }
                        if (workaroundPadding != 0) {
                            GalveraNativeBridge.setInt("encoder-workaround-padding", workaroundPadding);
                        }
                    }
                }
            } catch (Exception ex) {
                // A failure only prints the stack trace; a codec selected before the failure stays
                // selected.
                ex.printStackTrace();
            }
        }
        
        // Apply audio hints
        HashMap<String, Object> audioEncoder = (HashMap<String, Object>) JsonUtils.unwrap(SessionStore.getJsonObject("encoder-audio-hint"));
        // Audio hints carry only mime-type and name, and only AAC names are matched.
        if (audioEncoder != null && !sessionStoreDisabled) {
            try {
                String mimeType = (String) audioEncoder.get("mime-type");
                String name = (String) audioEncoder.get("name");

                // Find the hinted codec by name
                if (mimeType.equals("audio/mp4a-latm")) {
                    if (aacCodecs != null && !aacCodecs.isEmpty()) {
                        for (CodecInfo codec : aacCodecs) {
                            if (codec.codecInfo.getName().equals(name)) {
                                selectedAudioCodec = codec;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        
        // Fall back to default codecs if we couldn't apply hints
        if (selectedVideoCodec == null) {
            // The first AVC encoder is the default, but it is rejected when it reports color
            // formats and none of them is in hasKnownColorFormat's set. A null colorFormats array
            // is accepted.
            if (avcCodecs != null && !avcCodecs.isEmpty()) {
                selectedVideoCodec = avcCodecs.get(0);

                if (selectedVideoCodec != null) {
                    if (selectedVideoCodec.colorFormats != null) {
                        if (!hasKnownColorFormat(selectedVideoCodec.colorFormats)) {
                            GalveraLog.logInfo("No supported color format found for video/avc (" + selectedVideoCodec.codecInfo.getName() + ")");
                            selectedVideoCodec = null;
                        }
                    }
                }
            }
        }
        // The first MPEG-4 encoder is taken next, with no color-format check.
        if (selectedVideoCodec == null) {
            if (mpeg4Codecs != null && !mpeg4Codecs.isEmpty()) {
                selectedVideoCodec = mpeg4Codecs.get(0);
            }
        }
        // Audio falls back to the first AAC encoder in platform order.
        if (selectedAudioCodec == null) {
            if (aacCodecs != null && !aacCodecs.isEmpty()) {
                selectedAudioCodec = aacCodecs.get(0);
            }
        }
        
        // Make sure we have codecs available
        if (selectedVideoCodec == null) {
            // Without both a video and an audio codec, nothing below is sent to native, although
            // hinted color settings may already have been set above.
            GalveraLog.logInfo("No suitable video codec found");
            return;
        }
        if (selectedAudioCodec == null) {
            GalveraLog.logInfo("No suitable audio codec found");
            return;
        }
        
        // Finally we need to pass codec parameters / details to native
        
        // Possible color formats to try
        if (selectedVideoCodec.colorFormats != null) {
            // Native receives the selected encoder's full list of color formats to try.
            GalveraNativeBridge.setIntArray("encoder-color-formats", selectedVideoCodec.colorFormats);
        }
        
        // Set video encoding size limits
        GalveraNativeBridge.setInt("encoder-max-width", selectedVideoCodec.width);
        // Width and height come from the level table, for example 1280 and 720 for an AVC Level
        // 3.1 encoder, or 0 and 0 for an MPEG-4 encoder with an unlisted level.
        GalveraNativeBridge.setInt("encoder-max-height", selectedVideoCodec.height);

        // Indicate if video encoder supports MediaCodec surface operations
        GalveraNativeBridge.setBoolean("encoder-has-surface", selectedVideoCodec.surfaceSupported);
    }
    
    /**
     * Convert this to JSON object
     * 
     * @return JSON object
     */
    public final JSONObject toJson() {
        // A JSONException is swallowed, and the object is returned with whatever keys were added
        // before it. codecInfo must not be null, since its name is read.
        JSONObject json = new JSONObject();
        
        try {
            json.put("mime-type", mimeType);
            json.put("name", codecInfo.getName());
            
            if (mimeType.contains("video")) {
                // Color formats are converted by JsonUtils.toJsonValue and appear only for video
                // types.
                json.put("color-formats", JsonUtils.toJsonValue(colorFormats));
            }
        } catch (JSONException je) {
        }
        
        return json;
    }

    @Override
    public final String toString() {
        StringBuilder sb;
        
        // A video entry renders as, for example, "GalveraCodecInfo(video/avc: 1280x720 @ 30.0 /
        // 14000 kBps, Surface: true)", with the bitrate divided back by 1000. An audio entry
        // renders as "GalveraCodecInfo(audio/mp4a-latm)".
        if (mimeType.contains("video")) {
            sb = new StringBuilder("GalveraCodecInfo(");

            sb.append(mimeType).append(": ");
            sb.append(width).append("x").append(height);
            sb.append(" @ ").append(frameRate);
            sb.append(" / ").append(bitrate / 1000).append(" kBps");
            sb.append(", Surface: ").append(surfaceSupported);
        } else {
            sb = new StringBuilder("GalveraCodecInfo(");

            sb.append(mimeType);
        }
        
        sb.append(")");

        return sb.toString();
    }
}
