/*
 * Feeds text to the speech recogniser singleton in place of audio, then checks the JSON it reports
 * for note syllables, for other words and for empty input. The recognise helper runs one full
 * cycle on the shared instance each time: create, set the callback, feed the data, start, wait,
 * destroy, then parse the result.
 */
package com.baidu.aip.asrwakeup3.core.recog;

import static org.junit.Assert.assertEquals;

import host.Wait;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ASRManagerTest {

    /**
     * The recogniser must be destroyed before returning, because the next call gets the same
     * instance back from getInstance. The index given to setData and start is reported back in the
     * result's "index" field.
     */
    private static JSONObject recognise(String sung, int index) throws Exception {
        // A one-element array lets the lambda store the callback's string, because a captured
        // local must be effectively final.
        final String[] result = new String[1];
        ASRManager asr = ASRManager.getInstance();
        asr.create(RuntimeEnvironment.getApplication());
        asr.setOnRecognizeFinish(json -> result[0] = json);
        asr.setData(sung.getBytes(StandardCharsets.UTF_8), index);
        asr.start(index);
        Wait.until(() -> result[0] != null);
        asr.destroy();
        return new JSONObject(result[0]);
    }

    @Test
    public void sungNotesAreRecognised() throws Exception {
        JSONObject notes = recognise("哆来咪", 3);
        assertEquals(1, notes.getInt("status"));
        assertEquals("[1,2,3]", notes.getJSONArray("guess_list").toString());
        assertEquals("duo lai mi", notes.getString("pinyin"));
        assertEquals("哆 来 咪", notes.getString("word"));
        assertEquals(3, notes.getInt("index"));

        JSONObject other = recognise("世界", 4);
        assertEquals(0, other.getInt("status"));
        assertEquals("[-1,-1]", other.getJSONArray("guess_list").toString());

        // Empty input is an error case: it reports status -1 and error 1, not the status 0 given
        // for other words.
        JSONObject silence = recognise("", 5);
        assertEquals(-1, silence.getInt("status"));
        assertEquals(1, silence.getInt("error"));
    }

    @Test
    public void pinyinMatchesTheFirstNoteGroupThatItContains() throws Exception {
        // 搜 sou (through "ou"), 绿 lv, 年 nian (through "ni"), 发 fa, 说 shuo, 拉 la, 踢 ti, 奥 ao, 一 yi, 卡 ka
        JSONObject groups = recognise("搜绿年发说拉踢奥一卡", 0);
        assertEquals("[1,2,3,4,5,6,7,8,9,10]", groups.getJSONArray("guess_list").toString());
        assertEquals("sou lv nian fa shuo la ti ao yi ka", groups.getString("pinyin"));
    }
}
