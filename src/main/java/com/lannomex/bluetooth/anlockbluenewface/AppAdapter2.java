/*
 * Builds a fixed five-item menu from string and drawable resources and shows each item as a cell
 * inflated from feature_icon. Each cell's click listener picks a fragment by position. Positions 2
 * and 4 open the settings fragment or BlankFragment at once. The other positions first check the
 * shared GlobalData connection state and login state, and open the scanning dialog or login on the
 * context instead when these are not met. Every fragment change replaces fragment_container and
 * goes on the back stack, and the context must be a MainActivity for those casts to work.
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

public class AppAdapter2 extends BaseAdapter {

	private final Context mContext;
	private final LayoutInflater mInflater;
	/**
	 * One map per menu item, with "menutitle" holding a String and "menuimage" a drawable id; an
	 * item's index here is the position that getView routes on.
	 */
	private List<Map<String, Object>> mData;
	private FragmentManager fragmentManager;

	public AppAdapter2(Context context,FragmentManager fm) {
		super();
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
		this.fragmentManager = fm;
		InitMainMenu();
	}

	private void InitMainMenu(){
		// Names and images are paired by index, and the loop below takes its bound from menuName,
		// so menuImage needs at least as many entries.
		String [] menuName = {mContext.getString(R.string.appAdapter_menu3),mContext.getString(R.string.appAdapter_menu4),
				mContext.getString(R.string.appAdapter_menu6),mContext.getString(R.string.appAdapter_menu7),mContext.getString(R.string.appAdapter_menu8)};
		int[] menuImage ={R.drawable.menu3,R.drawable.menu4,R.drawable.menu6,R.drawable.menu8,R.drawable.menu7};
		mData = new ArrayList<Map<String,Object>>();
		for(int i=0;i<menuName.length;i++){
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("menutitle", menuName[i]);
			map.put("menuimage", menuImage[i]);
			mData.add(map);
		}
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * The list is fixed, so the position also serves as the id.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		// Only a newly inflated view gets a holder; a recycled view keeps its holder through the
		// tag.
		if (view == null) {
			view = mInflater.inflate(R.layout.feature_icon, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.view = view;
			holder.icon = (ImageView) view.findViewById(R.id.icon);
			holder.label = (TextView) view.findViewById(R.id.label);
			view.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder) view.getTag();
		// The cast unboxes the Integer stored under "menuimage".
		holder.icon.setBackgroundResource((int)mData.get(position).get("menuimage"));
		holder.label.setText(mData.get(position).get("menutitle").toString());
		// The listener is set again on every bind, so a recycled view routes by its current
		// position; for example, a view reused for position 3 opens LockInfoFragment.
		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				//position 2和4不需要连接模块，点击了就直接跳转，其它的需要连接蓝牙了，所以需要弹窗
				if(position==4||position==2) {
					if(position==4){
						BlankFragment blankFragment = BlankFragment.newInstance();
						fragmentTransaction.replace(R.id.fragment_container, blankFragment);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
					if(position==2) {
						SettingFragment settingFragment = SettingFragment.newInstance();
						fragmentTransaction.replace(R.id.fragment_container, settingFragment);
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
					}
				}else{
					// 20 = connected state
					if(GlobalData.mState!=MainActivity.UART_PROFILE_CONNECTED){
						((MainActivity)mContext).showDeviceScanningDialog(MainActivity.UART_SERVICE_UUID,true);
					}else{
						// When connected but not logged in, only the login is started and no
						// fragment opens, so the user has to tap the item again.
						if(!GlobalData.loginState){
							((MainActivity)mContext).CallLogin();
						}else{
							// Position 0 opens the door fragment, 1 the operation log and 3 the
							// lock info.
							switch (position){
								//开锁记录
								case 1:
									OperateLogFragment fragment = OperateLogFragment.newInstance();
									fragmentTransaction.replace(R.id.fragment_container,fragment);
									fragmentTransaction.addToBackStack(null);
									fragmentTransaction.commit();
									break;
								//开锁
								case 0:
									OpenDoorFragment openDoorFragment = OpenDoorFragment.newInstance();
									fragmentTransaction.replace(R.id.fragment_container,openDoorFragment);
									fragmentTransaction.addToBackStack(null);
									fragmentTransaction.commit();
									break;
								case 2:
									SettingFragment settingFragment = SettingFragment.newInstance();
									fragmentTransaction.replace(R.id.fragment_container,settingFragment);
									fragmentTransaction.addToBackStack(null);
									fragmentTransaction.commit();
									break;
								//锁具信息
								case 3:
									LockInfoFragment lockInfoFragment = LockInfoFragment.newInstance();
									fragmentTransaction.replace(R.id.fragment_container,lockInfoFragment);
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
	
	/**
	 * Caches the cell's views so findViewById runs only once per inflated view.
	 */
	private class ViewHolder {
        private View view;
        private ImageView icon;
        private TextView label;
    }

}
