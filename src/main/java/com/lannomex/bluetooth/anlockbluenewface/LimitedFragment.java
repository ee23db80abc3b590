/*
 * Edits a weekly time limit for one user: seven weekday check boxes plus up to three time windows,
 * each with a start and end time chosen in a 24-hour picker dialog. onCreate finds the user from
 * the "userid" argument, onAttach registers the handler with MainActivity, and onStart binds the
 * views, wires the listeners and, for a user already marked limited, fills the form from a
 * matching GlobalData.verifyList entry. The save button validates the form, writes the weekday
 * mask and times into verifyData and sends a frame built by LannomexProtocolOperate through
 * MainActivity. When the handler receives MESSAGE_Limited_OK it marks the user limited, stores
 * verifyData in the list and leaves the screen.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

public class LimitedFragment extends BackHandledFragment {
	private static final String TAG = MainActivity.class.getSimpleName();

	private String mParam1;
	private String mParam2;

	private MainActivity mActivity;

	private Button btnLimited;
	private CheckBox checkWeek0;
	private CheckBox checkWeek1;
	private CheckBox checkWeek2;
	private CheckBox checkWeek3;
	private CheckBox checkWeek4;
	private CheckBox checkWeek5;
	private CheckBox checkWeek6;
	private CheckBox checkLimited;
	private CheckBox checkLimited1;
	private CheckBox checkLimited2;
	private CheckBox checkLimited3;

	private EditText editTime11;
	private EditText editTime12;
	private EditText editTime21;
	private EditText editTime22;
	private EditText editTime31;
	private EditText editTime32;
	private TextView txtLimitedUserName;
	private ImageView imgLimitedLock;
	/**
	 * Picked in onCreate by matching the argument id against GlobalData.userListAll; onStart, the
	 * save button and the handler all read it.
	 */
	private UserData curUserData;

	/**
	 * Lets onBackPressed pop the back stack only on the first press; later presses return false.
	 */
	private boolean hadIntercept;
	/**
	 * Read from the arguments and passed as the command type to the protocol builder and SendData;
	 * on success, sendDataType minus 0x40 is the verifyList index, so 0x42 stores into slot 2.
	 */
	private byte sendDataType;
	/**
	 * The six hour/minute pairs hold window 1 to 3 start (x1) and end (x2) times; they are set by
	 * the pickers, zeroed when a window is unchecked, loaded by LoadLimited and copied into the
	 * six-element arrays in the order 11, 12, 21, 22, 31, 32.
	 */
	private byte hour11;
	private byte min11;
	private byte hour12;
	private byte min12;
	private byte hour21;
	private byte min21;
	private byte hour22;
	private byte min22;
	private byte hour31;
	private byte min31;
	private byte hour32;
	private byte min32;
	/**
	 * The record being edited; LoadLimited may replace it with the GlobalData.verifyList entry
	 * itself, so the save button's setters then change that shared entry before MESSAGE_Limited_OK
	 * arrives.
	 */
	private VerifyData verifyData = new VerifyData();
	public static final int MESSAGE_Limited_OK = 30;

	public static LimitedFragment newInstance() {
		LimitedFragment f = new LimitedFragment();
		return f;
	}

	/**
	 * Resets all three windows to unchecked and attaches listeners that tie each window's check
	 * box to its pair of time fields; onStart calls this before LoadLimited, so stored settings
	 * override the reset.
	 */
	private void InitLimited(boolean show) {
		checkLimited1.setChecked(false);
		checkLimited1
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						editTime11.setEnabled(isChecked);
						editTime12.setEnabled(isChecked);
						// Unchecking clears both fields and zeroes both times, so an unused window
						// is saved as 0:00 to 0:00, which LoadLimited later reads back as unused
						// because the four values sum to zero.
						if (!isChecked) {
							editTime11.setText("");
							editTime12.setText("");
							hour11 = 0;
							hour12 = 0;
							min11 = 0;
							min12 = 0;
						}
					}
				});

		checkLimited2.setChecked(false);
		checkLimited2
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						editTime21.setEnabled(isChecked);
						editTime22.setEnabled(isChecked);
						if (!isChecked) {
							editTime21.setText("");
							editTime22.setText("");
							hour21 = 0;
							hour22 = 0;
							min21 = 0;
							min22 = 0;
						}
					}
				});

		checkLimited3.setChecked(false);
		checkLimited3
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						editTime31.setEnabled(isChecked);
						editTime32.setEnabled(isChecked);
						if (!isChecked) {
							editTime31.setText("");
							editTime32.setText("");
							hour31 = 0;
							hour32 = 0;
							min31 = 0;
							min32 = 0;
						}
					}
				});

		// All six time fields stay disabled until their window's check box is checked.
		editTime11.setEnabled(false);
		editTime12.setEnabled(false);
		editTime21.setEnabled(false);
		editTime22.setEnabled(false);
		editTime31.setEnabled(false);
		editTime32.setEnabled(false);
	}

	/**
	 * Builds the weekday mask with checkWeek0 as 0x01 up to checkWeek6 as 0x40; the bits are
	 * distinct, so adding equals OR-ing and the maximum is 0x7F, which fits a byte. For example,
	 * boxes 0 and 2 give 0x05; a result of 0 means no day, which the save button rejects.
	 */
	private byte GetWeekByte() {
		byte resultValue = 0;
		if (checkWeek0.isChecked()) {
			resultValue = 0X01;
		}
		if (checkWeek1.isChecked()) {
			resultValue += 0X02;
		}
		if (checkWeek2.isChecked()) {
			resultValue += 0X04;
		}
		if (checkWeek3.isChecked()) {
			resultValue += 0X08;
		}
		if (checkWeek4.isChecked()) {
			resultValue += 0X10;
		}
		if (checkWeek5.isChecked()) {
			resultValue += 0X20;
		}
		if (checkWeek6.isChecked()) {
			resultValue += 0X40;
		}
		return resultValue;
	}

	/**
	 * 加载文本编辑框的事件
	 */

	boolean isshow = false;

	/**
	 * Makes the six time fields touch-only: TYPE_NULL keeps the keyboard away and a touch opens a
	 * picker seeded with the current time. The isshow flag keeps the several touch events of one
	 * gesture from opening several dialogs; onTimeSet and MyTimePickerDialog.onStop reset it, so a
	 * cancelled dialog also allows the next one. Returning false leaves the touch to the
	 * EditText's own handling.
	 */
	private void LoadEditTimeOnTouch() {
		isshow = false;
		editTime11.setInputType(InputType.TYPE_NULL); // 不能输入
		editTime11.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isshow) {
					isshow = true;
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int minute = c.get(Calendar.MINUTE);
					MyTimePickerDialog dialog = new MyTimePickerDialog(
							getActivity(),
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker arg0,
										int hour, int minute) {
									// The picker gives hours 0–23 and minutes 0–59, which fit in a
									// byte; only the minute is zero-padded, so 9 and 5 display as
									// "9:05".
									hour11 = (byte) hour;
									min11 = (byte) minute;
									if (minute < 10) {
										editTime11.setText(String.valueOf(hour)
												+ ":0" + String.valueOf(minute));
									} else {
										editTime11
												.setText(String.valueOf(hour)
														+ ":"
														+ String.valueOf(minute));
									}
									isshow = false;
								}
							}, hour, minute, true);
					dialog.show();
				}
				return false;
			}
		});

		editTime12.setInputType(InputType.TYPE_NULL); // 不能输入
		editTime12.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isshow) {
					isshow = true;
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int minute = c.get(Calendar.MINUTE);
					MyTimePickerDialog dialog = new MyTimePickerDialog(
							getActivity(),
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker arg0,
										int hour, int minute) {
									hour12 = (byte) hour;
									min12 = (byte) minute;
									if (minute < 10) {
										editTime12.setText(String.valueOf(hour)
												+ ":0" + String.valueOf(minute));
									} else {
										editTime12
												.setText(String.valueOf(hour)
														+ ":"
														+ String.valueOf(minute));
									}
									isshow = false;
								}
							}, hour, minute, true);
					dialog.show();
				}
				return false;
			}
		});

		editTime21.setInputType(InputType.TYPE_NULL); // 不能输入
		editTime21.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isshow) {
					isshow = true;
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int minute = c.get(Calendar.MINUTE);
					MyTimePickerDialog dialog = new MyTimePickerDialog(
							getActivity(),
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker arg0,
										int hour, int minute) {
									hour21 = (byte) hour;
									min21 = (byte) minute;
									if (minute < 10) {
										editTime21.setText(String.valueOf(hour)
												+ ":0" + String.valueOf(minute));
									} else {
										editTime21
												.setText(String.valueOf(hour)
														+ ":"
														+ String.valueOf(minute));
									}
									isshow = false;
								}
							}, hour, minute, true);
					dialog.show();
				}
				return false;
			}
		});

		editTime22.setInputType(InputType.TYPE_NULL); // 不能输入
		editTime22.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isshow) {
					isshow = true;
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int minute = c.get(Calendar.MINUTE);
					MyTimePickerDialog dialog = new MyTimePickerDialog(
							getActivity(),
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker arg0,
										int hour, int minute) {
									hour22 = (byte) hour;
									min22 = (byte) minute;
									if (minute < 10) {
										editTime22.setText(String.valueOf(hour)
												+ ":0" + String.valueOf(minute));
									} else {
										editTime22
												.setText(String.valueOf(hour)
														+ ":"
														+ String.valueOf(minute));
									}
									isshow = false;
								}
							}, hour, minute, true);
					dialog.show();
				}
				return false;
			}
		});

		editTime31.setInputType(InputType.TYPE_NULL); // 不能输入
		editTime31.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isshow) {
					isshow = true;
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int minute = c.get(Calendar.MINUTE);
					MyTimePickerDialog dialog = new MyTimePickerDialog(
							getActivity(),
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker arg0,
										int hour, int minute) {
									hour31 = (byte) hour;
									min31 = (byte) minute;
									if (minute < 10) {
										editTime31.setText(String.valueOf(hour)
												+ ":0" + String.valueOf(minute));
									} else {
										editTime31
												.setText(String.valueOf(hour)
														+ ":"
														+ String.valueOf(minute));
									}
									isshow = false;
								}
							}, hour, minute, true);
					dialog.show();
				}
				return false;
			}
		});

		editTime32.setInputType(InputType.TYPE_NULL); // 不能输入
		editTime32.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!isshow) {
					isshow = true;
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(System.currentTimeMillis());
					int hour = c.get(Calendar.HOUR_OF_DAY);
					int minute = c.get(Calendar.MINUTE);
					MyTimePickerDialog dialog = new MyTimePickerDialog(
							getActivity(),
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker arg0,
										int hour, int minute) {
									hour32 = (byte) hour;
									min32 = (byte) minute;
									if (minute < 10) {
										editTime32.setText(String.valueOf(hour)
												+ ":0" + String.valueOf(minute));
									} else {
										editTime32
												.setText(String.valueOf(hour)
														+ ":"
														+ String.valueOf(minute));
									}
									isshow = false;
								}
							}, hour, minute, true);
					dialog.show();
				}
				return false;
			}
		});
	}

	/**
	 * Clears isshow when the dialog stops, which covers a dialog closed without a time being set,
	 * so the fields can open a new picker.
	 */
	public class MyTimePickerDialog extends TimePickerDialog {
		public MyTimePickerDialog(Context context,
				OnTimeSetListener callBack, int hourOfDay, int minute,
				boolean is24HourView) {
			super(context, callBack, hourOfDay, minute, is24HourView);
		}

		@Override
		protected void onStop() {
			isshow = false;
		}
	}

	public LimitedFragment() {
		// Required empty public constructor
	}

	/**
	 * getArguments must carry "userid" and "senddatatype"; the loop does not break, so if several
	 * users share the id the last one wins.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		byte userid = getArguments().getByte("userid");
		sendDataType = getArguments().getByte("senddatatype");
		for (UserData userdata : GlobalData.userListAll) {
			if (userdata.getUserid() == userid) {
				curUserData = userdata;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_limited, container, false);
	}

	/**
	 * The host must be MainActivity for the cast; registering the handler here means it is in
	 * place before onStart wires the save button.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
		mActivity.setHandler(handler);
	}

	/**
	 * Only MESSAGE_Limited_OK is acted on: it marks the user limited, records the slot index
	 * derived from sendDataType (0x43 gives 3) and places the saved verifyData into that slot of
	 * GlobalData.verifyList before popping this fragment.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_Limited_OK:
				curUserData.setLimited(true);
				byte verifyno = (byte) (sendDataType - 0X40);
				curUserData.setVerifyno(verifyno);
				GlobalData.verifyList[verifyno] = verifyData;
				mActivity.getFragmentManager().popBackStack();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 变量清空数据
	 */
	private void ClearData() {
		checkWeek0.setChecked(false);
		checkWeek1.setChecked(false);
		checkWeek2.setChecked(false);
		checkWeek3.setChecked(false);
		checkWeek4.setChecked(false);
		checkWeek5.setChecked(false);
		checkWeek6.setChecked(false);
		checkLimited1.setChecked(false);
		checkLimited2.setChecked(false);
		checkLimited3.setChecked(false);

		editTime11.setText("");
		editTime12.setText("");
		editTime21.setText("");
		editTime22.setText("");
		editTime31.setText("");
		editTime32.setText("");
	}

	/**
	 * 加载原有设置
	 */
	public void LoadLimited() {
		// Looks through the first six verifyList entries for this user's id and uses the first
		// match; with no match the form is filled from a fresh VerifyData.
		verifyData = new VerifyData();
		for (int i = 0; i < 6; i++) {
			if (curUserData.getUserid() == GlobalData.verifyList[i].getUserid()) {
				verifyData = GlobalData.verifyList[i];
				break;
			}
		}

		hour11 = verifyData.getHour()[0];
		min11 = verifyData.getMin()[0];
		hour12 = verifyData.getHour()[1];
		min12 = verifyData.getMin()[1];
		hour21 = verifyData.getHour()[2];
		min21 = verifyData.getMin()[2];
		hour22 = verifyData.getHour()[3];
		min22 = verifyData.getMin()[3];
		hour31 = verifyData.getHour()[4];
		min31 = verifyData.getMin()[4];
		hour32 = verifyData.getHour()[5];
		min32 = verifyData.getMin()[5];

		// Array indices 7 down to 1 are read into checkWeek0 through checkWeek6, the reverse order
		// of the masks 0x01 to 0x40 used by GetWeekByte; index 0 is not read.
		byte[] weekbyte = verifyData.getBooleanArray(verifyData.getWeek());
		if (weekbyte[7] == 1) {
			checkWeek0.setChecked(true);
		}
		if (weekbyte[6] == 1) {
			checkWeek1.setChecked(true);
		}
		if (weekbyte[5] == 1) {
			checkWeek2.setChecked(true);
		}
		if (weekbyte[4] == 1) {
			checkWeek3.setChecked(true);
		}
		if (weekbyte[3] == 1) {
			checkWeek4.setChecked(true);
		}
		if (weekbyte[2] == 1) {
			checkWeek5.setChecked(true);
		}
		if (weekbyte[1] == 1) {
			checkWeek6.setChecked(true);
		}

		// With the ranges the picker produces, a zero sum means start and end are both 0:00, the
		// state the uncheck listener leaves; 8:00 to 0:00 sums to 8 and counts as active.
		int tempchecktime1 = verifyData.getHour()[0] + verifyData.getHour()[1]
				+ verifyData.getMin()[0] + verifyData.getMin()[1];
		int tempchecktime2 = verifyData.getHour()[2] + verifyData.getHour()[3]
				+ verifyData.getMin()[2] + verifyData.getMin()[3];
		int tempchecktime3 = verifyData.getHour()[4] + verifyData.getHour()[5]
				+ verifyData.getMin()[4] + verifyData.getMin()[5];

		if (tempchecktime1 == 0) {
			checkLimited1.setChecked(false);
			editTime11.setEnabled(false);
			editTime12.setEnabled(false);
		} else {
			// Checking the box also fires the InitLimited listener, which enables the same two
			// fields.
			checkLimited1.setChecked(true);
			editTime11.setEnabled(true);
			editTime12.setEnabled(true);
			editTime11.setText(verifyData.GetTimeForIndex(0));
			editTime12.setText(verifyData.GetTimeForIndex(1));
		}

		if (tempchecktime2 == 0) {
			checkLimited2.setChecked(false);
			editTime21.setEnabled(false);
			editTime22.setEnabled(false);
		} else {
			checkLimited2.setChecked(true);
			editTime21.setEnabled(true);
			editTime22.setEnabled(true);
			editTime21.setText(verifyData.GetTimeForIndex(2));
			editTime22.setText(verifyData.GetTimeForIndex(3));
		}

		if (tempchecktime3 == 0) {
			checkLimited3.setChecked(false);
			editTime31.setEnabled(false);
			editTime32.setEnabled(false);
		} else {
			checkLimited3.setChecked(true);
			editTime31.setEnabled(true);
			editTime32.setEnabled(true);
			editTime31.setText(verifyData.GetTimeForIndex(4));
			editTime32.setText(verifyData.GetTimeForIndex(5));
		}
	}

	/**
	 * Views are looked up through the activity, so the layout inflated in onCreateView must
	 * already be in its view hierarchy; listeners are attached again on every start. The order
	 * matters: picker wiring, then InitLimited's reset, then LoadLimited, so stored values are not
	 * cleared by the reset.
	 */
	@Override
	public void onStart() {
		super.onStart();
		checkWeek0 = (CheckBox) mActivity.findViewById(R.id.checkwake0);
		checkWeek1 = (CheckBox) mActivity.findViewById(R.id.checkwake1);
		checkWeek2 = (CheckBox) mActivity.findViewById(R.id.checkwake2);
		checkWeek3 = (CheckBox) mActivity.findViewById(R.id.checkwake3);
		checkWeek4 = (CheckBox) mActivity.findViewById(R.id.checkwake4);
		checkWeek5 = (CheckBox) mActivity.findViewById(R.id.checkwake5);
		checkWeek6 = (CheckBox) mActivity.findViewById(R.id.checkwake6);
		checkLimited1 = (CheckBox) mActivity.findViewById(R.id.checkLimited1);
		checkLimited2 = (CheckBox) mActivity.findViewById(R.id.checkLimited2);
		checkLimited3 = (CheckBox) mActivity.findViewById(R.id.checkLimited3);

		editTime11 = (EditText) mActivity.findViewById(R.id.editTime11);
		editTime12 = (EditText) mActivity.findViewById(R.id.editTime12);
		editTime21 = (EditText) mActivity.findViewById(R.id.editTime21);
		editTime22 = (EditText) mActivity.findViewById(R.id.editTime22);
		editTime31 = (EditText) mActivity.findViewById(R.id.edittime31);
		editTime32 = (EditText) mActivity.findViewById(R.id.editTime32);

		btnLimited = (Button) mActivity.findViewById(R.id.btnLimited);

		Button btnClear = (Button) mActivity.findViewById(R.id.btnLimitedClear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ClearData();
			}
		});

		LoadEditTimeOnTouch();

		btnLimited.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in order: at least one weekday, at least one window, then both times
				// for each checked window; any failure shows a message and returns before anything
				// is sent.
				if (GetWeekByte() == 0) {
					mActivity.showMessage(mActivity
							.getString(R.string.limitdfragment_message_weeknull),
							1);
					return;
				}

				if ((checkLimited1.isChecked() || checkLimited2.isChecked() || checkLimited3
						.isChecked()) == false) {
					mActivity
							.showMessage(
									mActivity
											.getString(R.string.limitdfragment_message_limitednull),
									1);
					return;
				}

				if (checkLimited1.isChecked()
						&& (editTime11.getText().toString().trim().length() == 0 || editTime12
								.getText().toString().trim().length() == 0)) {
					mActivity
							.showMessage(
									mActivity
											.getString(R.string.limitdfragment_message_timenull),
									1);
					return;
				}

				if (checkLimited2.isChecked()
						&& (editTime21.getText().toString().trim().length() == 0 || editTime22
								.getText().toString().trim().length() == 0)) {
					mActivity
							.showMessage(
									mActivity
											.getString(R.string.limitdfragment_message_timenull),
									1);
					return;
				}

				if (checkLimited3.isChecked()
						&& (editTime31.getText().toString().trim().length() == 0 || editTime32
								.getText().toString().trim().length() == 0)) {
					mActivity
							.showMessage(
									mActivity
											.getString(R.string.limitdfragment_message_timenull),
									1);
					return;
				}

				// verifyData is updated before sending, and the handler later stores this same
				// object into the list.
				verifyData.setUserid(curUserData.getUserid());
				verifyData.setWeek(GetWeekByte());
				byte[] hour = new byte[6];
				byte[] min = new byte[6];
				// Unchecked windows contribute zeros, because their listeners zeroed the fields.
				hour[0] = hour11;
				min[0] = min11;
				hour[1] = hour12;
				min[1] = min12;
				hour[2] = hour21;
				min[2] = min21;
				hour[3] = hour22;
				min[3] = min22;
				hour[4] = hour31;
				min[4] = min31;
				hour[5] = hour32;
				min[5] = min32;

				verifyData.setHour(hour);
				verifyData.setMin(min);
				
				// The frame carries the command type, user id, weekday mask and the six start and
				// end times; the handler registered in onAttach is where MESSAGE_Limited_OK is
				// handled.
				byte[] sendFrame = LannomexProtocolOperate.SendCommandVerifyTimeSet(sendDataType, curUserData.getUserid(), GetWeekByte(), hour, min);
				mActivity.SendData(sendFrame, (byte) 18, sendDataType);
			}
		});

		InitLimited(false);

		txtLimitedUserName = (TextView) mActivity
				.findViewById(R.id.txtLimitedUserName);
		imgLimitedLock = (ImageView) mActivity
				.findViewById(R.id.imageLimitedLock);
		// Header shows the user id and name separated by two spaces; the lock icon below follows
		// getUserlock.
		txtLimitedUserName.setText(curUserData.getUserid().toString() + "  "
				+ curUserData.getUsername());

		if (curUserData.getUserlock()) {
			imgLimitedLock.setVisibility(View.VISIBLE);
		} else {
			imgLimitedLock.setVisibility(View.GONE);
		}

		// Only users already marked limited get their stored settings loaded; others keep the
		// reset form.
		if (curUserData.getLimited()) {
			LoadLimited();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * The first press pops the back stack and reports the press handled; later presses on this
	 * instance return false so the caller handles them.
	 */
	@Override
	protected boolean onBackPressed() {
		boolean handle;
		if (!hadIntercept) {
			getActivity().getFragmentManager().popBackStack();
			hadIntercept = true;
			handle = true;
		} else {
			handle = false;
		}
		return handle;
	}
}
