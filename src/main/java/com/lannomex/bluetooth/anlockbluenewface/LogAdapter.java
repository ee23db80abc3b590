/*
 * Feeds a list of LogData to a list view, inflating item_log rows only when no recycled row is
 * passed in. Each row shows the entry's own text from toString(context), its colour when non-zero,
 * and the open time as date and time. The list is held by reference, so changes made by the caller
 * appear after notifyDataSetChanged.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 操作日志列表适配：开门方式和用户(按开门方式着色)，开门时间
 */
public class LogAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<LogData> mData;
    /**
     * SimpleDateFormat is not thread-safe; this instance is only used from getView.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public LogAdapter(Context context, List<LogData> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.item_log, parent, false);
        }
        LogData logData = mData.get(position);
        TextView content = (TextView) view.findViewById(R.id.txtLogContent);
        TextView time = (TextView) view.findViewById(R.id.txtLogTime);
        content.setText(logData.toString(mContext));
        // A colour of 0 means none was set, and the text colour is then left as it is.
        if (logData.getColor() != 0) {
            content.setTextColor(logData.getColor());
        }
        time.setText(format.format(logData.getOpentime()));
        return view;
    }
}
