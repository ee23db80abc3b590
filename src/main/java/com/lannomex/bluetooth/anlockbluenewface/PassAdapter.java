/*
 * Feeds a grid from the shared array GlobalData.passList: one cell per entry, item id equal to the
 * index, each cell showing a numbered title and the stored password. setEditMode toggles an edit
 * icon on every cell and redraws. The array is read on each call, so its current contents show
 * after any refresh.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 十组开门密码(GlobalData.passList)的网格适配；编辑状态下每组显示编辑图标
 */
public class PassAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private boolean editMode = false;

    public PassAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setEditMode(boolean value) {
        editMode = value;
        // notifyDataSetChanged makes the grid call getView again for visible cells, which is how
        // the icon change appears.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return GlobalData.passList.length;
    }

    @Override
    public Object getItem(int position) {
        return GlobalData.passList[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled cells keep the previous row's texts and icon state, so every view below is set
        // on each call, not just when inflating.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_pass, parent, false);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.imgPassEdit);
        TextView title = (TextView) view.findViewById(R.id.txtPassTitle);
        TextView pass = (TextView) view.findViewById(R.id.txtPassValue);
        icon.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // 密码组从1开始显示
        title.setText(mContext.getString(R.string.passmanager_title1) + String.valueOf(position + 1));
        // The cell at position p shows passList[p] under title number p + 1; for example, the cell
        // at 0 shows entry 0 titled with 1.
        pass.setText(GlobalData.passList[position]);
        return view;
    }
}
