/*
 * Drives the settings screen inside MainActivity. Some rows wipe local data or forget the saved
 * device address, two switches store the save-device and DST flags, and other rows send lock
 * commands to rename the lock, change the admin password or set the broadcast type. onAttach
 * registers this fragment's handler with the activity, and onStart wires the views and, when
 * logged in, queries the lock's broadcast type. The handler's MESSAGE_SETTING_SEARCH case shows
 * the reported type and sets isswitchset; only after that can the broadcast switch send a set
 * command. MESSAGE_SETTING_NOSUP hides that row instead.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.appwidget.WidgetDBManager;

public class SettingFragment extends BackHandledFragment {
	/**
	 * Message codes read by the handler below: the first carries the lock's broadcast type as a
	 * byte under key "broad", the second hides the broadcast-type row.
	 */
	public static final int MESSAGE_SETTING_SEARCH = 0x97;
	public static final int MESSAGE_SETTING_NOSUP = 0x98;
	private String mParam1;
	private String mParam2;
	private MainActivity mActivity;
	private TableRow rowSetAdminClear;
	private TableRow rowSetAdminPass;
	private TableRow rowSetDeviceClear;
	private TableRow rowSetBoradType;
	private TableRow rowSetLockName;
	private TextView lablockset;
	private Switch switchDevice;
	private Switch switchbroad;
	private Switch switchDst;
	/**
	 * Lets only the first back press pop the back stack; later presses return false so default
	 * handling runs.
	 */
	private boolean hadIntercept;
	/**
	 * False until the handler has applied the lock's reported broadcast type; the switchbroad
	 * listener sends nothing while it is false.
	 */
	private boolean isswitchset=false;

	/**
	 * The arguments bundle is always empty.
	 */
	public static SettingFragment newInstance() {
		SettingFragment fragment = new SettingFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	public SettingFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		rowSetAdminClear = (TableRow) mActivity.findViewById(R.id.rowSetAdmin);
		// Reset on every start, before initview unchecks the switch, so a stale value from an
		// earlier visit cannot let the switch send a command before the lock answers again.
		isswitchset=false;
		initview();
		// The query raises the activity's issearchbroadtype flag, which onDetach clears again.
		if(GlobalData.loginState){
			mActivity.issearchbroadtype=true;
			byte[] sendFrame= LannomexProtocolOperate.SendCommandSearchBroadType();
			mActivity.SendData(sendFrame, (byte) 0x11, (byte) 0x0D);
		}
	}

	/**
	 * Runs on every onStart, so views are looked up again and each listener replaces the one set
	 * on the previous visit.
	 */
	public void initview(){
		//清除帐号信息
		rowSetAdminClear =(TableRow)mActivity.findViewById(R.id.rowSetAdmin);
		rowSetAdminClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(mActivity);
				builder.setMessage(R.string.setting_clearinfo);
				builder.setTitle(R.string.setting_title1);
				builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empties both the activity's database and the widget database; the dialog
						// is the only confirmation.
						mActivity.dbManager.deleteall();
						new WidgetDBManager(mActivity).deleteall();
						mActivity.showMessage(getString(R.string.setting_clear_success),0);
					}
				});
				builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.create().show();
			}
		});
		//蓝牙设备缓存清除
		rowSetDeviceClear=(TableRow)mActivity.findViewById(R.id.rowSetDevice);
		rowSetDeviceClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.setting_title1);
				builder.setMessage("clear all the users information in the mobile?");
				builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The address is overwritten with an empty string rather than removed, so
						// the key stays present.
						SharedPreferences sp=getActivity().getSharedPreferences("ANLOCKSHARE", getActivity().MODE_PRIVATE);
						SharedPreferences.Editor editor=sp.edit();
						editor.putString("DEVICEADDRESS", "");
						editor.commit();
						mActivity.showMessage("清除成功!",0);
					}
				});
				builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.create().show();
			}
		});
		//设置锁名称
		rowSetLockName=(TableRow)mActivity.findViewById(R.id.rowSetLockName);
		// Hides the row for any non-zero role; the role check at the end of initview decides its
		// final visibility anyway.
		if(GlobalData.loginRole!=0)
			rowSetLockName.setVisibility(View.GONE);
		rowSetLockName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final EditText et=new EditText(view.getContext());
				// The filter caps characters at 10, but the check below caps encoded bytes, so
				// multi-byte text can still be refused: five CJK characters are 15 bytes in UTF-8
				// and are rejected, ten ASCII letters are 10 bytes and pass.
				et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
				et.setFocusable(true);
				new AlertDialog.Builder(view.getContext()).setTitle(R.string.setting_lockname_title).setIcon(R.drawable.passinput).setView(et).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							String deivceName = et.getText().toString().trim();
							if (!deivceName.equals("")) {
								byte[] tempname=deivceName.trim().getBytes();
								if (tempname.length < 14) {
									byte[] sendFrame = LannomexProtocolOperate.SendCommandDoorName(deivceName);
									mActivity.SendData(sendFrame, (byte) 0x12, (byte) 0x02);
								} else {
									mActivity.showMessage(getString(R.string.setting_error_nametoolong),1);
								}
							} else {
								mActivity.showMessage("锁名不能为空", 1);
							}
						}catch (Exception e){
							mActivity.showMessage("系统错误:改名", 1);
						}
					}
				}).setNegativeButton(R.string.common_cancel, null).show();
			}
		});
		//蓝牙保存设置
		switchDevice=(Switch)mActivity.findViewById(R.id.swithDevice);
		SharedPreferences sp=mActivity.getSharedPreferences("ANLOCKSHARE", mActivity.MODE_PRIVATE);
		// Defaults to true when the preference was never written. The listener is attached after
		// setChecked, so restoring the value writes nothing back.
		switchDevice.setChecked(sp.getBoolean("ISSAVEDEVICE", true));
		switchDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences sp=getActivity().getSharedPreferences("ANLOCKSHARE", mActivity.MODE_PRIVATE);
				SharedPreferences.Editor editor=sp.edit();
				editor.putBoolean("ISSAVEDEVICE", isChecked);
				// Turning saving off also erases the stored address, and the activity's
				// isSaveDevice mirrors the switch.
				if(!isChecked)
					editor.putString("DEVICEADDRESS", "");
				mActivity.isSaveDevice=isChecked;
				editor.commit();
			}
		});

		//setswitch for DST
		switchDst=(Switch)mActivity.findViewById(R.id.switchdst);
		// The switch starts from the in-memory GlobalData.isdst, and each change is persisted
		// under ISSAVEGST as well as updating that global.
		switchDst.setChecked(GlobalData.isdst);
		switchDst.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				SharedPreferences sp = getActivity().getSharedPreferences("ANLOCKSHARE", mActivity.MODE_PRIVATE);
				sp.edit().putBoolean("ISSAVEGST", b).commit();
				GlobalData.isdst = b;
			}
		});
		//设置安全码
		rowSetAdminPass=(TableRow)mActivity.findViewById(R.id.rowSetPass);
		rowSetAdminPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText et=new EditText(v.getContext());
				et.setFocusable(true);
				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				new AlertDialog.Builder(v.getContext()).setTitle(R.string.setting_changpass).setIcon(R.drawable.passinput).setView(et).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						byte[] sendFrame =  LannomexProtocolOperate.SendCommandAdminPassSetting(GlobalData.loginUserid, et.getText().toString());
						mActivity.SendData(sendFrame, (byte) 0x12, (byte) 0x60);
					}
				}).setNegativeButton(R.string.common_cancel, null).show();
			}
		});
		lablockset=(TextView)mActivity.findViewById(R.id.labsetlock);
		//设置协议类型
		rowSetBoradType=(TableRow)mActivity.findViewById(R.id.rowSetBroadType);
		switchbroad=(Switch)mActivity.findViewById(R.id.switchbroad);
		// Shown unchecked until the lock's reply arrives through the handler.
		switchbroad.setChecked(false);
		switchbroad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// isbroadtype is raised on every change, including changes made by setChecked,
				// even when no command goes out.
				mActivity.isbroadtype=true;
				// Checked sends broadcast type 1, unchecked sends 0, both with command bytes 0x12,
				// 0x0D.
				if(isswitchset)
					if(b){
						byte[] sendFrame =   LannomexProtocolOperate.SendCommandSetBroadType((byte)1);
						mActivity.SendData(sendFrame,(byte) 0x12, (byte)0x0D);
					}else{
						byte[] sendFrame= LannomexProtocolOperate.SendCommandSetBroadType((byte)0);
						mActivity.SendData(sendFrame,(byte) 0x12, (byte)0x0D);
					}
			}
		});
		// Login state decides four rows here, then the role block overrides three of them. With
		// role 0 those rows show even when logged out, while lablockset follows login state only.
		if(!GlobalData.loginState){
			rowSetAdminPass.setVisibility(View.GONE);
			rowSetLockName.setVisibility(View.GONE);
			lablockset.setVisibility(View.GONE);
			rowSetBoradType.setVisibility(View.GONE);
		}else {
			rowSetAdminPass.setVisibility(View.VISIBLE);
			rowSetLockName.setVisibility(View.VISIBLE);
			lablockset.setVisibility(View.VISIBLE);
			rowSetBoradType.setVisibility(View.VISIBLE);
		}
		if(GlobalData.loginRole==0){
			rowSetLockName.setVisibility(View.VISIBLE);
			rowSetAdminPass.setVisibility(View.VISIBLE);
			rowSetBoradType.setVisibility(View.VISIBLE);
		}else{
			rowSetLockName.setVisibility(View.GONE);
			rowSetAdminPass.setVisibility(View.GONE);
			rowSetBoradType.setVisibility(View.GONE);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_setting, container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mActivity = (MainActivity) activity;
			// The handler is handed over on attach, so the activity can deliver the broadcast-type
			// reply to this fragment.
			mActivity.setHandler(handler);
		} catch (ClassCastException e) {
			// Raised when the host is not a MainActivity.
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity.issearchbroadtype=false;
		// mActivity is null after detach, so listeners and the handler must not run past this
		// point.
		mActivity=null;
	}

	@Override
	protected boolean onBackPressed() {
		if (hadIntercept) {
			return false;
		} else {
			getActivity().getFragmentManager().popBackStack();
			hadIntercept = true;
			return true;
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_SETTING_SEARCH:
					try {
						// A byte of 0 unchecks the switch and any other value checks it.
						int isbroad=msg.getData().getByte("broad");
						if(isbroad==0)
							switchbroad.setChecked(false);
						else
							switchbroad.setChecked(true);
						// Set only after setChecked, so the listener call caused by that
						// setChecked sends nothing; only later user toggles send a command.
						isswitchset=true;
					}catch (Exception e){}
					break;
				case MESSAGE_SETTING_NOSUP:
					try {
						rowSetBoradType.setVisibility(View.GONE);
					}catch (Exception e){}
					break;
			}
		}
	};


}
