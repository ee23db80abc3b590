/*
 * Holds one row of the searchable user list: the user's data, id and display name, plus the sort
 * letter that PinyinComparator and SortAdapter order and group by.
 */
package com.lannomex.bluetooth.anlockbluenewface.SearchUser;

import com.lannomex.bluetooth.anlockbluenewface.UserData;

/**
 * 用户列表的一行：用户、显示名称和拼音首字母
 */
public class SortModel {
	private UserData userData;
	private byte userid;
	private String name;
	// 拼音首字母(A-Z)，其它为"#"
	private String sortLetters;

	public void setUserData(UserData userData) {
		this.userData = userData;
	}

	public byte getUserid() {
		return userid;
	}

	public void setUserid(byte userid) {
		this.userid = userid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Readers take charAt(0) and compare with "#", so this must be set and non-empty before
	 * sorting or display.
	 */
	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
