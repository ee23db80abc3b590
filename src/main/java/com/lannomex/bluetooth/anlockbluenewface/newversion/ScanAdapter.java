/*
 * Feeds a RecyclerView with BLE devices found by scanning, one row per device showing name, MAC, a
 * type label and signal strength. The adapter works on the list handed to its constructor, not a
 * copy, so the caller and the adapter see the same entries at the same positions. update merges
 * each scan batch into that list by MAC: known devices are refreshed in place, and new ones are
 * added only if they pass the scanType filter. A row click gives that row a clicked background and
 * reports the row's layout position to the registered OnItemClickListener.
 */
package com.lannomex.bluetooth.anlockbluenewface.newversion;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.R;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;

import java.util.List;

public class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.ViewHolder> {

    private static final String TAG = "MyAdapter";

    public List<LannomexBleDeviceItem> mDataList;
    private Context mContext;
    /**
     * Read when a row is bound, so a listener set after binding reaches only rows bound
     * afterwards.
     */
    private OnItemClickListener mOnItemClickListener = null;

    /**
     * -1 accepts every device type in update; any other value accepts only that type, and 1 also
     * accepts locks waiting for initialization.
     */
    private int scanType = -1;
    /**
     * Becomes true on the first row click and is never reset, after which binding stops restoring
     * the normal background.
     */
    private boolean isClick = false;

    public interface OnItemClickListener {
        void onItemClick(View view, int postion);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public ScanAdapter(Context context, List<LannomexBleDeviceItem> list) {
        mDataList = list;
        mContext = context;
    }
    public ScanAdapter(Context context, List<LannomexBleDeviceItem> list,int type) {
        mDataList = list;
        mContext = context;
        scanType = type;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return mDataList ==null?0: mDataList.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        TextView tv = holder.mTvTitle;
        TextView tvmac = holder.mTvMac;
        TextView tvdevicetype = holder.mTvDevicetype;
        LannomexBleDeviceItem deviceItem = mDataList.get(position);
        tv.setText(String.format("%s: %s", mContext.getString(R.string.device_name), deviceItem.name));
        tvmac.setText(String.format("MAC: %s", deviceItem.mac));


        // Rows are recycled, so before any click each bind resets a background that a previous
        // device may have changed.
        if(!isClick)holder.mItemView.setBackground(ContextCompat.getDrawable(mContext,R.drawable.itembackgroundnormal));

        String strDeviceType = null;
        // Types 0 and 1 both get the lock label; the waiting-for-initialization type also gets its
        // own background, and any unknown code falls to a generic label.
        switch (deviceItem.deviceType) {
            case 0:
            case 1:
                strDeviceType = mContext.getString(R.string.lock);
                break;
            case LannomexBleDeviceItem.DEVICE_TYPE_LAMP:
                strDeviceType = mContext.getString(R.string.lamp_socket);
                break;
            case LannomexBleDeviceItem.DEVICE_TYPE_ELESWITCH://取电
                strDeviceType = "取电开关";
                break;
            case LannomexBleDeviceItem.DEVICE_TYPE_DOORCONTROL://门禁
                strDeviceType = "门禁/梯控";
                break;
            case LannomexBleDeviceItem.DEVICE_TYPE_WIFIGATEWAY://网关
                strDeviceType = "蓝牙网关";
                break;
            case LannomexBleDeviceItem.DEVICE_TYPE_BCMSENDER://发卡
                strDeviceType = "蓝牙发卡机";
                break;
            case LannomexBleDeviceItem.DEVICE_TYPE_WAITINIT://初始化
                strDeviceType = "门锁(初使化等待)";
                holder.mItemView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.itembackgroundinit));
                break;
            case LannomexBleDeviceItem.DEVICE_TYPE_MDEVICE: //厂商检测
                strDeviceType = "厂商设备";
                break;
            default:
                strDeviceType = "无法识别类型";
                break;
        }
        // Example: a lamp at rssi -60 shows the device-type label, the lamp/socket text, the RSSI
        // label and -60.
        tvdevicetype.setText(String.format("%s: %s    %s: %d", mContext.getString(R.string.device_type), strDeviceType, mContext.getString(R.string.rssi), deviceItem.rssi));
        if (mOnItemClickListener != null) {
            //为ItemView设置监听器
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    isClick = true;
                    // The position is read at click time rather than taken from the bound
                    // position, since update and clearDevices can shift rows after binding.
                    int position = holder.getLayoutPosition();
                    holder.mItemView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.itembackgroundclick));
                    mOnItemClickListener.onItemClick(holder.itemView, position);
                }
            });
        }

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate Layout
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycleritem, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;

    }


    public void clearDevices() {
        // This also empties the caller's list, because the adapter holds that same list.
        mDataList.clear();
        notifyDataSetChanged();
    }

    public void update(List<LannomexBleDeviceItem> results) {
        for (LannomexBleDeviceItem result : results) {
            // Example with scanType 1: an unseen MAC of type DEVICE_TYPE_WAITINIT is added, an
            // unseen lamp is dropped, and a MAC already listed is updated whatever its new type.
            LannomexBleDeviceItem device = findDevice(result);
            if (device == null) {
                if (scanType == -1) {
                    mDataList.add(result);
                } else if (scanType == 1 && result.deviceType == LannomexBleDeviceItem.DEVICE_TYPE_WAITINIT) {
                    // locks waiting for initialization are also listed when scanning for locks
                    mDataList.add(result);
                } else if (scanType == result.deviceType) {
                    mDataList.add(result);
                }
            } else {
                // device exists
                device.name = result.name;
                // Known devices are updated field by field, not replaced, so the list keeps one
                // entry per MAC in first-seen order; the filter is not applied again, so a device
                // whose type changes stays listed.
                device.rssi = result.rssi;
                device.deviceType = result.deviceType;
            }
        }
        // A single full refresh runs after the whole batch, not one notification per item.
        notifyDataSetChanged();
    }

    /**
     * A linear search that returns the first entry whose MAC matches once both sides are trimmed,
     * so trailing spaces do not make two entries; it returns null when nothing matches.
     */
    private LannomexBleDeviceItem findDevice(LannomexBleDeviceItem result) {
        LannomexBleDeviceItem devitem = null;
        for (LannomexBleDeviceItem pdev : mDataList) {
            if (result.mac.trim().equals(pdev.mac.trim())) {
                devitem = pdev;
                break;
            }
        }
        return devitem;
    }

    /**
     * Looks up the row's views once, so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvTitle;
        private TextView mTvMac;
        private TextView mTvDevicetype;
        private LinearLayout mItemView;

        public ViewHolder(View itemView) {
            super(itemView);

            mTvTitle = (TextView) itemView.findViewById(R.id.item_tv);
            mTvMac = (TextView) itemView.findViewById(R.id.item_mac);
            mTvDevicetype = (TextView) itemView.findViewById(R.id.item_devicetype);
            mItemView = (LinearLayout) itemView.findViewById(R.id.linear_deivceitem);
        }
    }

}
