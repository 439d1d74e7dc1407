/*
 * Turns text into a compact initials key. Each character above 128 becomes the first letter of its
 * first lowercase, toneless pinyin reading, and characters with no reading are dropped. ASCII is
 * kept as it is, and every non-word character is then stripped.
 */
package com.pelverix.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 拼音工具类
 * */
public class PinyinUtil {
    public static String toPinyin(String word) {
        StringBuffer sb = new StringBuffer();
        char[] arr = word.toCharArray();
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        for (int i = 0; i < arr.length; i++) {
            // For example, "中文 A-b" becomes "zw A-b" in this loop, then "zwAb" after the final
            // filter. Uppercase ASCII keeps its case.
            if (arr[i] > 128) {
                try {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(arr[i], format);
                    if (temp != null) {
                        // For a character with several readings, only the first array entry is
                        // used.
                        sb.append(temp[0].charAt(0));
                    }
                } catch (BadHanyuPinyinOutputFormatCombination e) {
                    e.printStackTrace();
                }
            } else {
                sb.append(arr[i]);
            }
        }
        return sb.toString().replaceAll("\\W", "").trim();
    }
}
