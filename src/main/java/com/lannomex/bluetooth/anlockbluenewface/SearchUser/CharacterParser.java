/*
 * Turns text into pinyin with pinyin4j. One shared instance holds an output format of lowercase
 * letters without tone marks, and getSelling maps each char to its first reading or keeps the char
 * as is.
 */
package com.lannomex.bluetooth.anlockbluenewface.SearchUser;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/**
 * 汉字转拼音：汉字换成小写无声调拼音(多音字取第一个读音)，其它字符不变
 */
public class CharacterParser {
	private static CharacterParser characterParser = new CharacterParser();
	private HanyuPinyinOutputFormat format;

	public static CharacterParser getInstance() {
		return characterParser;
	}

	private CharacterParser() {
		format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as the letter v, so Chinese input comes out as plain letters.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 把一段文字转成拼音，例如"张三a"转成"zhangsana"
	 */
	public String getSelling(String chs) {
		StringBuilder buffer = new StringBuilder();
		for (char c : chs.toCharArray()) {
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Chars with no pinyin, such as Latin letters and digits, give null, and a format
			// exception is caught, so both fall back to appending the char itself. An empty input
			// yields an empty string.
			if (pinyins != null && pinyins.length > 0) {
				buffer.append(pinyins[0]);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
