/*
 * Turns Chinese text into every lowercase, toneless pinyin spelling it can have, using pinyin4j.
 */
package com.spark.aqi;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 汉字转拼音 (pinyin4j)
 */
public class HanziToPinyin {

	/**
	 * 城市名转小写无声调拼音, 如 "北京" -> "beijing"。
	 * 多音字的每种读法都列出, 整个名字的各种拼法用","隔开, 如 "重庆" -> "zhongqing,chongqing"。
	 * 字母和数字转小写保留, 空格等其他字符去掉。
	 */
	public static String getPinyinToLowerCase(String hanzi) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so lü comes out as lv.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);

		List<String> results = new ArrayList<String>();
		// One empty prefix lets the first character's readings become the first strings; empty
		// input returns "".
		results.add("");
		for (char c : hanzi.toCharArray()) {
			// A set drops readings that become equal once tones are removed, while keeping
			// pinyin4j's order.
			Set<String> readings = new LinkedHashSet<String>();
			try {
				String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
				if (pinyins != null) {
					for (String p : pinyins) {
						readings.add(p);
					}
				}
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// Empty when pinyin4j returns null for a non-Chinese character or the format threw.
			if (readings.isEmpty()) {
				//不是汉字
				if (!Character.isLetterOrDigit(c)) {
					continue;
				}
				readings.add(String.valueOf(Character.toLowerCase(c)));
			}
			//已有的每种拼法接上这个字的每种读法
			List<String> next = new ArrayList<String>();
			for (String r : results) {
				for (String p : readings) {
					next.add(r + p);
				}
			}
			results = next;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < results.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(results.get(i));
		}
		return sb.toString();
	}
}
