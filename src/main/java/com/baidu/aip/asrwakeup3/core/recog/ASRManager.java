/*
 * Singleton wrapper around a speech-recognition EventManager that recognizes audio handed over as
 * a byte array and reports a JSON summary once recognition finishes. Callers are expected to call
 * create first, then setData and start. The infile parameter built in start names the static
 * createInputStream, so the engine reads audio from the shared mBytes. Partial events keep
 * overwriting result, and the finish event converts each character to pinyin and looks it up in
 * matchArr to fill the guess list. Because the audio buffer is static, only one clip can be held
 * at a time.
 */
package com.baidu.aip.asrwakeup3.core.recog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.aip.asrwakeup3.core.mini.AutoCheck;
import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import text.pinyin.convert.util.PinyinConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ASRManager implements EventListener {
    /**
     * Static because createInputStream is static and is referred to by name from the start
     * parameters.
     */
    private static ByteArrayInputStream sInputStream;
    private static byte[] mBytes;
    /**
     * Created eagerly, so getInstance always returns this one object.
     */
    private static ASRManager instance = new ASRManager();
    private static final String TAG = "ASRManager";
    private EventManager asr;
    private boolean enableOffline = true;
    /**
     * Latest best_result from the partial events; start resets it to empty.
     */
    private String result = "";
    private OnRecognizeFinish mOnRecognizeFinish;
    private Context mContext;
    /**
     * Builds a new stream over mBytes on each call, so setData must run before start;
     * ByteArrayInputStream throws NullPointerException on a null array.
     */
    public static InputStream createInputStream() {
        sInputStream = new ByteArrayInputStream(mBytes);
        return sInputStream;
    }
    /**
     * Groups of pinyin fragments. matchGuess returns the first group that matches, so order
     * matters: "xiao" contains "xi" and yields 7, even though it also contains "ao" from group 8.
     */
    private String[][] matchArr = {
            new String[]{"duo", "ou", "dao", "du", "dong"},
            new String[]{"rui", "lei", "lai", "ai", "ei", "v"},
            new String[]{"mi", "ni"},
            new String[]{"fa"},
            new String[]{"sao", "sou", "suo", "shuo"},
            new String[]{"la", "na"},
            new String[]{"xi", "ti"},
            new String[]{"ao", "o"},
            new String[]{"yi"},
            new String[]{"a"},
    };

    private ASRManager() {
    }

    public static ASRManager getInstance() {
        return instance;
    }

    private void loadOfflineEngine() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("decoder", 2);
        params.put("grammar", "assets://baidu_speech_grammar.bsg");
        // Loads the offline decoder with the bundled grammar file.
        asr.send("asr.kws.load", new JSONObject(params).toString(), null, 0, 0);
    }

    private void unloadOfflineEngine() {
        asr.send("asr.kws.unload", null, null, 0, 0);
    }

    /**
     * Must run before any method that sends to asr, since asr stays null until here.
     */
    public void create(Context context) {
        mContext = context;
        asr = EventManagerFactory.create(context, "asr");
        asr.registerListener(this);
        if (enableOffline) {
            loadOfflineEngine();
        }
    }

    /**
     * Cancels any running recognition, unloads the offline engine and then stops listening, so
     * later engine events are not delivered here.
     */
    public void destroy() {
        asr.send("asr.cancel", "{}", null, 0, 0);
        if (enableOffline) {
            unloadOfflineEngine();
        }
        asr.unregisterListener(this);
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        printLog("onEvent ===== name:" + name + "==== params:" + params + "==== data len:" + data + "==== offset:" + offset +
                "==== len:" + length);
        if (name.equals("asr.loaded")) {
            // 引擎和模型加载完毕,可以开始识别
        } else if (name.equals("asr.ready")) {
            // 引擎准备就绪，可以开始说话
        } else if (name.equals("asr.begin")) {
            // 检测说话
        } else if (name.equals("asr.end")) {
            // 检测到说话结束
        } else if (name.equals("asr.partial")) {
            // Each partial replaces result rather than appending, so finish uses only the last
            // best_result.
            try {
                if (!TextUtils.isEmpty(params)) {
                    JSONObject obj = new JSONObject(params);
                    result = obj.optString("best_result");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (name.equals("asr.finish")) {
            // With no callback set, nothing is built or reported.
            if (mOnRecognizeFinish != null){
                JSONObject obj = new JSONObject();
                StringBuilder pinyin = new StringBuilder();
                StringBuilder words = new StringBuilder();
                JSONArray guessList = new JSONArray();
                int status = -1;
                int error = 0;
                try {
                    // Empty text reports status -1 and error 1, with an empty guess_list, pinyin
                    // and word.
                    if (TextUtils.isEmpty(result)){
                        status = -1;
                        error = 1;
                    }else{
                        char[] cArray = result.toCharArray();
                        // Status 0 means text was recognized but no character matched; the first
                        // match raises it to 1.
                        status = 0;
                        for (int i = 0; i < cArray.length; i++) {
                            char c = cArray[i];
                            String py = PinyinConverter.toPinyin(c).toLowerCase();
                            words.append(c);
                            pinyin.append(py);
                            int guess = matchGuess(py);
                            if (guess != -1 && status == 0){
                                status = 1;
                            }
                            // guess_list has one entry per character, -1 where nothing matched,
                            // e.g. pinyin "duo", "mi" give [1, 3].
                            guessList.put(i, guess);
                            // Separators go between items only, so "duo mi" has no trailing space.
                            if (i < cArray.length - 1){
                                pinyin.append(" ");
                                words.append(" ");
                            }
                        }
                    }

                    obj.put("status", status);
                    obj.put("guess_list", guessList);
                    obj.put("pinyin", pinyin.toString());
                    obj.put("index", mIndex);
                    // The guess field is always 1.
                    obj.put("guess", 1);
                    obj.put("error", error);
                    obj.put("word", words.toString());
                }catch (Exception e){
                    e.printStackTrace();
                }
                mOnRecognizeFinish.onRecognizeFinish(obj.toString());
            }
        } else if (name.equals("asr.exit")) {
            // 识别引擎结束并空闲中
        } else if (name.equals("asr.unloaded")) {
            // 离线引擎已卸载
        }
    }

    // Returns the 1-based group index of the first matching pinyin, or -1 if none matches
    private int matchGuess(String py) {
        for (int i = 0; i < matchArr.length; i++) {
            String[] sList = matchArr[i];
            for (int j = 0; j < sList.length; j++) {
                String s = sList[j];
                // contains is a substring test, so "shao" matches "sao"? No, but "hao" matches
                // only "ao" and yields 8.
                if (py.equals(s) || py.contains(s)){
                    return i + 1;
                }
            }
        }
        return -1;
    }

    /**
     * Empty body, so every printLog call has no effect.
     */
    private void printLog(String s) {

    }

    /**
     * Cancels recognition but leaves the offline engine loaded and the listener registered.
     */
    public void pause() {
        asr.send("asr.cancel", "{}", null, 0, 0);
        printLog("On pause");
    }

    private int mIndex;
    /**
     * Stores the clip in the static buffer that createInputStream reads; index is echoed back as
     * "index".
     */
    public void setData(byte[] data, int index){
        mBytes = data;
        mIndex = index;
    }
    public void setOnRecognizeFinish(OnRecognizeFinish onRecognizeFinish){
        mOnRecognizeFinish = onRecognizeFinish;
    }

    @SuppressLint("HandlerLeak")
    public void start(int index) {
        // Overrides any index passed to setData.
        mIndex = index;
        result = "";
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        if (enableOffline) {
            params.put("decoder", 2);
        }
        params.put("accept-audio-volume",false);
        // Points the engine at createInputStream, so its audio comes from mBytes.
        params.put("infile","#com.baidu.aip.asrwakeup3.core.recog.ASRManager.createInputStream()");

        // Message 100 carries the check result, which is only passed to printLog.
        new AutoCheck(mContext, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    AutoCheck autoCheck = (AutoCheck) msg.obj;
                    synchronized (autoCheck) {
                        String message = autoCheck.obtainErrorMessage();
                        printLog(message);
                    }
                }
            }
        }, enableOffline).checkAsr(params);
        String json = new JSONObject(params).toString();
        asr.send("asr.start", json, null, 0, 0);
        printLog("输入参数："+ json);
    }

    public void stop() {
        printLog("停止识别：ASR_STOP");
        // Ends input; the result arrives later through the finish event.
        asr.send("asr.stop", null, null, 0, 0);
    }

    /**
     * Receives the finish JSON as a string.
     */
    public interface OnRecognizeFinish{
        public void onRecognizeFinish(String result);
    }
}
