/*
 * Lists SortModel rows and puts a letter header on the first row of each letter group. A section
 * is the char code of a row's first sort letter. getView asks getPositionForSection whether the
 * row is the first with that code. updateListView swaps in a new list and redraws.
 */
package com.lannomex.bluetooth.anlockbluenewface.SearchUser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.R;

import java.util.List;

/**
 * 按首字母分组的用户列表，每组第一行显示字母
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
	private List<SortModel> list;
	private Context mContext;

	public SortAdapter(Context mContext, List<SortModel> list) {
		this.mContext = mContext;
		this.list = list;
	}

	/**
	 * 数据变化时(例如过滤)更新列表
	 */
	public void updateListView(List<SortModel> list) {
		// The adapter keeps the given list object, so later changes to it show on the next
		// refresh.
		this.list = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.item_sortuser, parent, false);
		}
		TextView tvLetter = (TextView) view.findViewById(R.id.txtsortcatalog);
		TextView tvName = (TextView) view.findViewById(R.id.txtsortname);
		SortModel model = list.get(position);

		// 该组的第一行显示首字母
		if (position == getPositionForSection(getSectionForPosition(position))) {
			// A row heads its group when it is the first row with its letter. This needs equal
			// letters next to each other, as PinyinComparator's order gives; for example, letters
			// A, A, B put headers on rows 0 and 2.
			tvLetter.setVisibility(View.VISIBLE);
			tvLetter.setText(model.getSortLetters());
		} else {
			tvLetter.setVisibility(View.GONE);
		}
		tvName.setText(model.getName());
		return view;
	}

	/**
	 * 某行的首字母
	 */
	public int getSectionForPosition(int position) {
		// For example, 'A' gives 65 and '#' gives 35.
		return list.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 首字母第一次出现的行，没有时返回-1
	 */
	public int getPositionForSection(int section) {
		// A linear scan from the top, so each getView call can cost one pass over the list.
		for (int i = 0; i < getCount(); i++) {
			if (list.get(i).getSortLetters().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	public Object[] getSections() {
		return null;
	}
}
