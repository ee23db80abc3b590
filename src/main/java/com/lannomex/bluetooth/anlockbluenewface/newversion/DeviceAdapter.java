/*
 * Backs a grid of saved Bluetooth devices: InitMainMenu turns each record returned by
 * DBManager.query() into one map in mData, and getView draws each map's icon and title. RefMenu
 * takes the latest scan results and switches each entry between its found and not-found icon by
 * matching MAC addresses, so the grid shows which devices are in range. A tap opens the lock or
 * lamp screen for a found device and passes the stored record under the key saveuser. A long press
 * offers delete, rename and a QR-code share, and the delete and rename handlers keep mData,
 * savedevicelist and the database in step.
 */
package com.lannomex.bluetooth.anlockbluenewface.newversion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannomex.bluetooth.anlockbluenewface.MainActivity;
import com.lannomex.bluetooth.anlockbluenewface.R;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.DBManager;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.SaveUserData;
import com.lannomex.bluetooth.anlockbluenewface.utility.AesEncoder;
import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BleScanNew.LannomexBleDeviceItem;
import com.google.gson.Gson;
import com.google.zxing.encoding.EncodingHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceAdapter extends BaseAdapter {
    public int[] menuImage;
    public String[] menuName;
    //Gridview载入标记
    private boolean isCreate = false;
    /**
     * Records last read from the database; each map in mData points at one of them under the key
     * saveuser.
     */
    public List<SaveUserData> savedevicelist = null;
    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * One map per grid cell with the keys menutitle, saveuser, mac, isfind and menuimage; getView,
     * RefMenu and the click handlers all read these keys by name.
     */
    private List<Map<String, Object>> mData;
    private DBManager dbManager = null;
    private FragmentManager fragmentManager;
    //扫描到的结果
    List<LannomexBleDeviceItem> scanDevice = null;

    /**
     * The menu handlers cast the context to Activity, so it must be an Activity. The list is
     * filled here so the grid has items before any scan result arrives.
     */
    public DeviceAdapter(Context context, FragmentManager fragmentManager) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.fragmentManager = fragmentManager;
        dbManager = new DBManager(context);
        mData = new ArrayList<Map<String, Object>>();
        InitMainMenu();
    }

    /**
     * Rebuilds mData from the database, so every entry starts as not found with its not-found icon
     * until the next RefMenu call. It does not notify the view itself; after construction, callers
     * call notifyDataSetChanged.
     */
    public void InitMainMenu()
    {
        savedevicelist = dbManager.query();
        mData.clear();
        for(SaveUserData itemSave:savedevicelist)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("menutitle", itemSave.getDevicename());
            map.put("saveuser", itemSave);
            // The MAC is stored trimmed, and RefMenu matches it against scan results by plain
            // string equality.
            map.put("mac",itemSave.getMac().trim());
            map.put("isfind",false);
            // Only the lock and lamp types are given a menuimage entry, which getView reads for
            // every cell.
            switch (itemSave.getDevicetype().trim())
            {
                case "lock":
                    map.put("menuimage", R.drawable.homlock_nofind256);
                    break;
                case "lamp":
                    map.put("menuimage", R.drawable.lamp_nofind256);
                    break;
            }
            mData.add(map);
        }
    }

    /**
     * Marks each saved entry found or not found by looking for its MAC in the scan list. The list
     * must be non-null, and an empty list marks every entry not found. For example, an entry with
     * isfind false whose MAC appears in infindlist gets the find icon and triggers a redraw; a
     * second call with the same list changes nothing and redraws nothing.
     */
    public void RefMenu(List<LannomexBleDeviceItem> infindlist)
    {
        //当前保存的锁和台灯是否在查找到的结果内
        for(Map<String, Object> item:mData)
        {
            SaveUserData saveUser = (SaveUserData)item.get("saveuser");
            boolean isfind = false;
            for(LannomexBleDeviceItem itemdevice:infindlist)
            {
                // Both sides are trimmed and compared case-sensitively, so the stored and scanned
                // MAC must use the same letter case.
                if(item.get("mac").toString().trim().equals(itemdevice.mac.trim()))
                {
                    isfind = true;
                    break;
                }
            }
            // The icon changes and the view is notified only when the found state differs from the
            // stored one, so an unchanged scan causes no redraw.
            if((boolean)item.get("isfind")!=isfind) {
                switch (saveUser.getDevicetype().trim()) {
                    case "lock":
                        if(isfind) {
                            item.put("menuimage", R.drawable.homlock_find256);
                        }
                        else
                        {
                            item.put("menuimage", R.drawable.homlock_nofind256);
                        }
                        break;
                    case "lamp":
                        if(isfind) {
                            item.put("menuimage", R.drawable.lamp_find256);
                        }
                        else
                        {
                            item.put("menuimage", R.drawable.lamp_nofind256);
                        }
                        break;
                }
                notifyDataSetChanged();
            }
            // Stored after the comparison, so the next call compares against this result.
            item.put("isfind",isfind);
        }
    }

    @Override
    public int getCount() {
        //返回菜单数量
        return mData.size();
    }


    @Override
    public Object getItem(int position) {
        // Returns the whole cell map, not the SaveUserData record.
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        //返回被点击的菜单项
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    /**
     * Reuses a recycled cell through its ViewHolder tag, then rebinds the icon, title and both
     * listeners. The listeners are set on every bind because the captured position changes when a
     * view is reused.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            //Inflate the view
            view = mInflater.inflate(R.layout.itemgridviewdevice, parent, false);
            holder = new ViewHolder();
            holder.view = view;
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.label = (TextView) view.findViewById(R.id.label);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // menuimage holds a drawable resource id set by InitMainMenu or RefMenu.
        holder.icon.setBackgroundResource((int) mData.get(position).get("menuimage"));
        holder.label.setText(mData.get(position).get("menutitle").toString());

        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The record is looked up when the long press happens, so it reflects mData at
                // that moment.
                final SaveUserData saveUserData = (SaveUserData) mData.get(position).get("saveuser");
                PopupMenu popupMenu = new PopupMenu(mContext, v);//第二个参数是绑定的那个view
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            // Removes the record from the database, from mData and from
                            // savedevicelist together so the three stay consistent, then redraws.
                            case R.id.item_deldevice:
                                dbManager.delete(saveUserData);//删除数据库数据
                                mData.remove(mData.get(position));//删除列表数据
                                savedevicelist.remove(saveUserData);//删除当前的数据
                                notifyDataSetChanged();
                                return true;
                            case R.id.item_editname:
                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final EditText et = new EditText(mContext);
                                        et.setText(saveUserData.getDevicename().trim());//显示已有的名称
                                        et.setFocusable(true);
                                        new AlertDialog.Builder(mContext)
                                                .setTitle(String.format(mContext.getString(R.string.Modify_name)))
                                                .setIcon(R.drawable.passinput)
                                                .setView(et)
                                                .setPositiveButton(mContext.getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        String input = et.getText().toString().trim();
                                                        saveUserData.setDevicename(input);
                                                        // A new DBManager replaces the field, and the whole
                                                        // list is reloaded. The reload resets every entry to
                                                        // not found until RefMenu runs again.
                                                        dbManager = new DBManager(mContext);
                                                        dbManager.UpdateName(saveUserData);
                                                        InitMainMenu();
                                                        notifyDataSetChanged();
                                                    }
                                                }).setNegativeButton(mContext.getString(R.string.common_cancel), null).show();
                                    }
                                });
                                return true;
                            // The record's values are copied into QrUserData, serialized to JSON
                            // with Gson and AES-encrypted. The result is drawn as a 700 by 700
                            // pixel QR code with a logo bitmap taken from the mipmap resources.
                            case R.id.item_sharedevice:
                                try {
                                    Gson gson = new Gson();
                                    QrUserData qrUserData = new QrUserData();
                                    qrUserData.a = saveUserData.getDeviceattr().trim();
                                    qrUserData.n = saveUserData.getDevicename().trim();
                                    qrUserData.t = saveUserData.getDevicetype().trim();
                                    qrUserData.m = saveUserData.getMac().trim();
                                    // Lamp passwords go into the payload as stored; other device
                                    // types are DES-decoded first.
                                    if(saveUserData.getDevicetype().equals("lamp"))
                                    {
                                        qrUserData.p=saveUserData.getPassword();
                                    }
                                    else
                                    {
                                        qrUserData.p = SecurityEncode.decoderByDES(saveUserData.getPassword(),"LANNOMEX");//密码DES解码后用AES加密
                                    }
                                    qrUserData.u = saveUserData.getUsername().trim();
                                    //进行AES加密
                                    String strQrcodeAes = AesEncoder.Encrypt(gson.toJson(qrUserData), "anlockhomeencode");//加密后的信息
                                    // An empty result stops the share with a toast; the break
                                    // leads to return false.
                                    if (strQrcodeAes == null || "".equals(strQrcodeAes.trim())) {//判断是否输入的有值
                                        Toast.makeText(mContext, "文本信息不能为空！", Toast.LENGTH_SHORT).show();
                                        break;
                                    }
                                    //采用带logo的二维码生成方式，需要引用zxing中的encoding里面的EncodingHandler
                                    Bitmap mLog = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_lannomex);//LOGO图标
                                    final Bitmap mBitmap = EncodingHandler.createQRCode(strQrcodeAes, 700, 700, mLog);
                                    // No dialog is shown if the QR encoder returns null.
                                    if (mBitmap != null) {
                                        ((Activity) mContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ImageView iv = new ImageView(mContext);
                                                iv.setImageBitmap(mBitmap);
                                                new AlertDialog.Builder(mContext)
                                                        .setTitle(String.format(mContext.getString(R.string.Share_device)))
                                                        .setView(iv)
                                                        .setNegativeButton(mContext.getString(R.string.common_cancel), null).show();
                                            }
                                        });
                                    }

                                } catch (Exception e) {
                                    // Any failure while decoding, encrypting or drawing is only
                                    // logged, and no dialog appears.
                                    e.printStackTrace();
                                }
                                break;
                        }
                        // Share and any unmatched menu item end here with false; delete and rename
                        // return true earlier.
                        return false;
                    }
                });
                popupMenu.inflate(R.menu.menu_device);
                popupMenu.show();

                // Returning true consumes the long press, so the normal click listener does not
                // also fire.
                return true;
            }
        });

        // Opens a device screen only if the last RefMenu call saw the device. Both screens receive
        // the stored record as a Serializable extra named saveuser, which LampActivity reads back
        // in onCreate.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isfind = (boolean) mData.get(position).get("isfind");//是否已找到设备
                SaveUserData saveUserData = (SaveUserData) mData.get(position).get("saveuser");
                if(isfind) {
                    switch (saveUserData.getDevicetype()) {
                        case "lock":
                            Intent intent = new Intent(mContext, MainActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("saveuser", saveUserData);
                            intent.putExtras(bundle);
                            mContext.startActivity(intent);
                            break;
                        case "lamp":
                            Intent intentlamp = new Intent(mContext, LampActivity.class);
                            Bundle bundlelamp = new Bundle();
                            bundlelamp.putSerializable("saveuser", saveUserData);
                            intentlamp.putExtras(bundlelamp);
                            mContext.startActivity(intentlamp);
                            break;
                    }
                }
                else
                {
                    // A device that is not in the latest scan result only shows an out-of-range
                    // toast.
                    Toast.makeText(mContext, mContext.getString(R.string.ble_not_range), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    /**
     * Holds the cell views found once at inflate time, so getView skips findViewById when a view
     * is reused.
     */
    private class ViewHolder {
        private ImageView icon;
        private TextView label;
        private View view;
    }

}
