/*
 * Converts one character to toneless lower-case pinyin with pinyin4j, using a single output format
 * that the static block sets once. When a character has several readings, only the first one
 * pinyin4j lists is returned. A character with no reading, such as a Latin letter, comes back
 * unchanged.
 */
package text.pinyin.convert.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Toneless lower-case pinyin (ü written v) of a Chinese character; any other character is
 * returned as it is.
 */
public class PinyinConverter {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    public static String toPinyin(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (readings != null && readings.length > 0) {
                return readings[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // The fixed format never combines tone marks with v, which is the combination pinyin4j
            // rejects. Should the exception occur anyway, it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return String.valueOf(c);
    }
}
