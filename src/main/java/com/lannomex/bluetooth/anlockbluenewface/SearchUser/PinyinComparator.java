/*
 * Orders SortModel rows for the user list: "#" rows go last, others by their sort letter, and ties
 * by the case-insensitive pinyin of the whole name.
 */
package com.lannomex.bluetooth.anlockbluenewface.SearchUser;

import java.util.Comparator;

/**
 * 按拼音排序：先按首字母A-Z，"#"排在最后；首字母相同时按整个名称的拼音
 */
public class PinyinComparator implements Comparator<SortModel> {

	public int compare(SortModel o1, SortModel o2) {
		boolean other1 = o1.getSortLetters().equals("#");
		boolean other2 = o2.getSortLetters().equals("#");
		// When only one side is "#", that alone decides; for example, "#" against "B" gives 1. Two
		// "#" rows fall through and compare by name.
		if (other1 != other2) {
			return other1 ? 1 : -1;
		}
		int result = o1.getSortLetters().compareTo(o2.getSortLetters());
		if (result == 0) {
			CharacterParser parser = CharacterParser.getInstance();
			result = parser.getSelling(o1.getName()).compareToIgnoreCase(parser.getSelling(o2.getName()));
		}
		return result;
	}
}
