/*
 * Supplies an AdapterView with eight main-menu tiles and turns each tile tap into navigation. The
 * constructor fills mData once through InitMainMenu, pairing a localized title with a drawable by
 * array index. getCount, getItem and getView all read that list, so its order is the tile order.
 * getView recycles rows through ViewHolder and attaches a click handler that gates navigation.
 * Tile 7 opens BlankFragment directly. Tiles 0 to 6 first need the connected state and then the
 * logged-in flag held in GlobalData, and only then replace the fragment container and push onto
 * the back stack.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面画面的各个功能的图标适配
 */
public class AppAdapter extends BaseAdapter {

    /**
     * Must be the hosting MainActivity, because the click handler casts it to open the scanning
     * dialog or call login; any other Context causes a ClassCastException on tap.
     */
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Built once in the constructor and never changed afterwards. Each entry is a map with the
     * keys "menutitle" (String) and "menuimage" (Integer drawable id), which getView reads back by
     * those exact keys.
     */
    private List<Map<String, Object>> mData;
    /**
     * A fresh transaction is begun from this manager on every tile tap; those transactions target
     * R.id.fragment_container, which must exist in the hosting layout.
     */
    private FragmentManager fragmentManager;

    /**
     * Stored in each row's tag so that recycled rows reuse their child views instead of calling
     * findViewById again.
     */
    private class ViewHolder {

        private View view;
        private ImageView icon;
        private TextView label;
    }

    /**
     * InitMainMenu runs last because it needs mContext to resolve the string resources.
     */
    public AppAdapter(final Context context, FragmentManager fm) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        fragmentManager = fm;
        InitMainMenu();
    }

    private void InitMainMenu() {

        // Titles here and icons below are matched by index. The loop runs to menuName.length, so
        // menuImage must be at least as long, or ArrayIndexOutOfBoundsException is thrown during
        // construction.
        String[] menuName={(mContext.getString(R.string.appAdapter_menu1)),(mContext.getString(R.string.appAdapter_menu2)),(mContext.getString(R.string.appAdapter_menu3)),
                mContext.getString(R.string.appAdapter_menu4),mContext.getString(R.string.appAdapter_menu5),mContext.getString(R.string.appAdapter_menu6),
                mContext.getString(R.string.appAdapter_menu7),mContext.getString(R.string.appAdapter_menu8)
        };
        int[] menuImage={R.drawable.menu1,R.drawable.menu2,R.drawable.menu3,R.drawable.menu4,R.drawable.menu5,R.drawable.menu6,
                R.drawable.menu8,R.drawable.menu7
        };
        mData = new ArrayList<Map<String, Object>>();

        for (int i=0;i<menuName.length;i++)
        {
            Map<String, Object> showItem = new HashMap<String, Object>();
            showItem.put("menutitle",menuName[i]);
            // The int is boxed to Integer here, and getView casts it back with (Integer).
            showItem.put("menuimage",menuImage[i]);
            mData.add(showItem);
        }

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
    public long getItemId(final int position) {
        // The list position doubles as the id, which is stable because the menu list never changes
        // after construction.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        // Only a freshly inflated view gets a new holder; a recycled convertView already carries
        // one in its tag from an earlier call.
        if (view == null) {
            // Inflate the view
            view = mInflater.inflate(R.layout.feature_icon, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.view = view;
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.label = (TextView) view.findViewById(R.id.label);
            view.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) view.getTag();
        // The stored Integer unboxes to a drawable id and is applied as the ImageView's
        // background.
        holder.icon.setBackgroundResource((Integer)mData.get(position).get("menuimage"));
        holder.label.setText(mData.get(position).get("menutitle").toString());
        // The listener is replaced on every bind because a recycled view's old listener captured
        // the position it was last bound to.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // Position 7 skips both the connection check and the login check.
                if(position == 7)
                {
                    BlankFragment blankFragment = BlankFragment.newInstance();
                    fragmentTransaction.replace(R.id.fragment_container, blankFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
                else
                {
                    // 20: 蓝牙已连接状态，未连接时先扫描设备
                    if(GlobalData.mState!=MainActivity.UART_PROFILE_CONNECTED) {
                        ((MainActivity) mContext).showDeviceScanningDialog(MainActivity.UART_SERVICE_UUID, true);
                    }
                    else {
                        // Reached only in the connected state; without a login, the tap calls
                        // CallLogin and navigates nowhere.
                        if (!GlobalData.loginState) {
                            ((MainActivity) mContext).CallLogin();
                        }
                        else {
                            // There is no default branch, so a position outside 0 to 6 begins a
                            // transaction but commits nothing.
                            switch (position) {
                                case 0:
                                    //初始化用户管理画面
                                    UserMangagerFragment userMangagerFragment = UserMangagerFragment.newInstance();
                                    //替换
                                    fragmentTransaction.replace(R.id.fragment_container, userMangagerFragment);
                                    // 这句一定要加上，否则点击返回会退出
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();
                                    break;
                                case 1:
                                    //初始化密码管理画面
                                    PassManagerFragment passManagerFragment = PassManagerFragment.newInstance();
                                    //替换
                                    fragmentTransaction.replace(R.id.fragment_container, passManagerFragment);
                                    // 这句一定要加上，否则点击返回会退出
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();
                                    break;
                                case 2:
                                    //开门日志画面
                                    OpenDoorFragment openDoorFragment = OpenDoorFragment.newInstance();
                                    //替换
                                    fragmentTransaction.replace(R.id.fragment_container, openDoorFragment);
                                    // 这句一定要加上，否则点击返回会退出
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();
                                    break;
                                case 3:
                                    //操作日志画面
                                    OperateLogFragment operateLogFragment = OperateLogFragment.newInstance();
                                    //替换
                                    fragmentTransaction.replace(R.id.fragment_container, operateLogFragment);
                                    // 这句一定要加上，否则点击返回会退出
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();
                                    break;
                                case 4:
                                    //其他用户信息画面
                                    OtherUserFragment otherUserFragment = OtherUserFragment.newInstance();
                                    //替换
                                    fragmentTransaction.replace(R.id.fragment_container, otherUserFragment);
                                    // 这句一定要加上，否则点击返回会退出
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();
                                    break;
                                case 5:
                                    //系统设置画面
                                    SettingFragment settingFragment = SettingFragment.newInstance();
                                    //替换
                                    fragmentTransaction.replace(R.id.fragment_container, settingFragment);
                                    // 这句一定要加上，否则点击返回会退出
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();
                                    break;
                                case 6:
                                    //锁信息画面
                                    LockInfoFragment lockInfoFragment = LockInfoFragment.newInstance();
                                    //替换
                                    fragmentTransaction.replace(R.id.fragment_container, lockInfoFragment);
                                    // 这句一定要加上，否则点击返回会退出
                                    fragmentTransaction.addToBackStack(null);
                                    fragmentTransaction.commit();
                                    break;

                            }
                        }
                    }
                }
            }
        });

        return view;
    }

}
