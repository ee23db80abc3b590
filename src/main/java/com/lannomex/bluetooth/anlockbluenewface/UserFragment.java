/*
 * Shows one lock user's details (name, card and fingerprint counts, freeze state, time-limited
 * access slot) and turns each button into a protocol frame sent through MainActivity.SendData. The
 * user is picked in onCreate from GlobalData.userListAll by the "userid" argument, views are bound
 * and listeners attached in InitView on every onStart, and onResume registers this fragment's
 * handler with the activity. Requests only send frames; curUserData and the views change later,
 * when a matching message reaches the handler. The time-limited slot is shared with
 * GlobalData.verifyList, whose index is kept in curUserData's verifyno.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class UserFragment extends BackHandledFragment {
	private static final String TAG = MainActivity.class.getSimpleName();

	private MainActivity mActivity;
	
	/**
	 * The shared UserData object from GlobalData.userListAll, not a copy, so handler updates also
	 * change the global list entry.
	 */
	private UserData curUserData;
	/**
	 * Holds the name typed in the rename dialog until MESSAGE_NAME_CHANGE arrives, because the
	 * handler message carries no name and applies this stored value instead.
	 */
	private String changeName = "";

	// 界面控件定义
	private TextView txtUserName;
	private TextView txtCardCount;
	private TextView txtFingerCount;
	private TextView txtUserWeek;
	private TextView txtUserTime1;
	private TextView txtUserTime2;
	private TextView txtUserTime3;
	private RelativeLayout rlLayout;
	private Button btnCardAdd;
	private Button btnFingerAdd;
	private Button btnCardClear;
	private Button btnFingerClear;
	private Button btnChangeName;
	private Button btnUserLock;
	private Button btnLimitdSet;
	private Button btnLimitdDelete;
	private Button btnDeleteUser;
	private Button btnSetLoginPass;
	private ImageView imgLock;

	// 返回消息定义
	public static final int MESSAGE_CARD_CLEAR = 0x01;
	/**
	 * Message codes the handler switches on; each one makes the handler change curUserData and the
	 * views after a request has been sent.
	 */
	public static final int MESSAGE_NAME_CHANGE = 0x02;
	public static final int MESSAGE_CARD_ADD = 0x03;
	public static final int MESSAGE_USER_LOCK = 0x04;
	public static final int MESSAGE_USER_UNLOCK = 0x05;
	public static final int MESSAGE_FINGER_CLEAR = 0x06;
	public static final int MESSAGE_FINGER_ADD_COMPLETE = 0x07;
	public static final int MESSAGE_USER_DELETE = 0x08;
	public static final int MESSAGE_USER_LIMITED = 0x09;

	public static UserFragment newInstance() {
		UserFragment f = new UserFragment();
		return f;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The handler is registered on each resume so the activity's replies reach this fragment
		// while it is visible.
		mActivity.setHandler(handler);
		
		// The freeze button text set here is also what the lock button's click listener compares
		// against to decide whether to freeze or unfreeze.
		if (curUserData.getUserlock()) {
			imgLock.setVisibility(View.VISIBLE);
			btnUserLock.setText(R.string.userfragment_unfreeze);
		}
		else {
			imgLock.setVisibility(View.GONE);
			btnUserLock.setText(R.string.userfragment_freeze);
		}
		
		if (curUserData.getLimited()) {
			btnLimitdSet.setText(R.string.userfragment_editlimited);	
		}
		else {
			btnLimitdSet.setText(R.string.userfragment_runlimited);
		}
		
		RefLimited();
	}
	
	// 显示限时开门的值
	public void RefLimited() {
		// Scans the six verifyList slots for the one whose userid matches, shows its week and
		// three time strings, and saves that slot index as verifyno, which the delete-limit button
		// needs. If the user is flagged limited but no slot matches, the labels and verifyno stay
		// as they were.
		if (curUserData.getLimited()) {
			for (byte i = 0; i < 6; i++) {
				if (curUserData.getUserid() == GlobalData.verifyList[i].getUserid()) {
					txtUserWeek.setText(GlobalData.verifyList[i].GetWeekString(this.getActivity()));
					txtUserTime1.setText(GlobalData.verifyList[i].GetTimeString1(this.getActivity()));
					txtUserTime2.setText(GlobalData.verifyList[i].GetTimeString2(this.getActivity()));
					txtUserTime3.setText(GlobalData.verifyList[i].GetTimeString3(this.getActivity()));
					
					curUserData.setVerifyno(i);
					return;
				}
			}			
		}
		else {
			txtUserWeek.setText(R.string.userfragment_nolimited);
			txtUserTime1.setText("");
			txtUserTime2.setText("");
			txtUserTime3.setText("");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment must be created with a byte "userid" argument; every entry is checked, so
		// if several users match the last one wins, and if none match curUserData stays null.
		byte userid = getArguments().getByte("userid");
		
		for (UserData user : GlobalData.userListAll) {
			if (user.getUserid() == userid) {
				curUserData = user;
			}
		}
	}

	/**
	 * Looks views up through the activity, so it must run only after the inflated layout is
	 * attached; onStart meets this, and each call rebinds every listener.
	 */
	public void InitView() {
		// 获得控件
		txtUserName = (TextView) mActivity.findViewById(R.id.txtUserName);
		txtUserName.setText(curUserData.getUserid().toString() + "  " + curUserData.getUsername());
		txtCardCount = (TextView) mActivity.findViewById(R.id.txtCardCount);
		txtFingerCount = (TextView) mActivity.findViewById(R.id.txtFingerCount);
		imgLock = (ImageView) mActivity.findViewById(R.id.imageLock);

		txtUserWeek = (TextView) mActivity.findViewById(R.id.txtUserWeek);
		txtUserTime1 = (TextView) mActivity.findViewById(R.id.txtUserTime1);
		txtUserTime2 = (TextView) mActivity.findViewById(R.id.txtUserTime2);
		txtUserTime3 = (TextView) mActivity.findViewById(R.id.txtUserTime3);
		// 显示值
		RefLimited();
			
		// Counts are shown as the number, two spaces, then the unit string.
		txtCardCount.setText(curUserData.getCardnum().toString() + "  " + getString(R.string.common_cardunit));
		txtFingerCount.setText(curUserData.getFingernum().toString() + "  " + getString(R.string.common_fingerunit));

		// 增加卡
		btnCardAdd = (Button) mActivity.findViewById(R.id.btnCardAdd);
		btnCardAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only sends the request; the count goes up later, when MESSAGE_CARD_ADD reaches
				// the handler.
				byte[] sendFrame = LannomexProtocolOperate.SendCommandOpenCardAdd(curUserData.getUserid());
				mActivity.SendData(sendFrame, (byte) 20, (byte) 80);
			}
		});
		
		// 增加指纹
		btnFingerAdd = (Button) mActivity.findViewById(R.id.btnFingerAdd);
		btnFingerAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				byte[] sendFrame = LannomexProtocolOperate.SendCommandFingerAdd(curUserData.getUserid());
				mActivity.SendData(sendFrame, (byte) 20, (byte) 80);
			}
		});

		// 清空卡
		btnCardClear = (Button) mActivity.findViewById(R.id.btnCardClear);
		btnCardClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// With no cards there is nothing to clear, so no dialog is shown and no frame is
				// sent.
				if(curUserData.getCardnum() == 0)
					return;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mActivity);
				builder.setMessage(getString(R.string.other_cardcleartitle) + curUserData.getUsername());
				builder.setTitle(getString(R.string.common_title));

				builder.setPositiveButton(getString(R.string.common_ok),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								byte[] sendFrame = LannomexProtocolOperate.SendCommandOpenCardDel(curUserData.getUserid());
								mActivity.SendData(sendFrame, (byte) 21, (byte) 32);
							}
						});
				builder.setNegativeButton(getString(R.string.common_cancel),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		// 清空指纹
		btnFingerClear = (Button) mActivity.findViewById(R.id.btnFingerClear);
		btnFingerClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Same guard as for cards: a zero fingerprint count skips the confirmation and the
				// send.
				if(curUserData.getFingernum() == 0)
					return;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(
						mActivity);
				builder.setMessage(getString(R.string.other_fingercleartitle) + curUserData.getUsername());
				builder.setTitle(R.string.common_title);

				builder.setPositiveButton(R.string.common_ok,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								byte[] sendFrame = LannomexProtocolOperate.SendCommandFingerDel(curUserData.getUserid());
								mActivity.SendData(sendFrame, (byte) 21, (byte) 33);
							}
						});
				builder.setNegativeButton(R.string.common_cancel,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});

		// 修改用户名
		btnChangeName = (Button) mActivity.findViewById(R.id.btnChangeName);
		btnChangeName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final EditText et = new EditText(v.getContext());
				new AlertDialog.Builder(v.getContext())
						.setTitle(R.string.userfragment_editusername)
						.setIcon(android.R.drawable.ic_dialog_info).setView(et)
						.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The name is saved in the field before sending so the
										// handler can show it once the rename is confirmed.
										changeName = et.getText().toString();
										byte[] sendFrame = LannomexProtocolOperate.SendCommandChangeUserName(curUserData.getUserid(), changeName);
										mActivity.SendData(sendFrame, (byte) 18, (byte) 17);
									}
								}).setNegativeButton("取消", null).show();
			}
		});

		// 用户冻结/解除冻结
		btnUserLock = (Button) mActivity.findViewById(R.id.btnLock);
		btnUserLock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action is picked from the button's current label: the freeze label sends a
				// lock frame, the unfreeze label sends an unlock frame, and any other text does
				// nothing.
				if (getString(R.string.userfragment_freeze).equals(btnUserLock.getText().toString())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setMessage(getString(R.string.userfragment_title1) + curUserData.getUsername());
					builder.setTitle(R.string.common_title);

					builder.setPositiveButton(R.string.common_ok,
									new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											byte[] sendFrame = LannomexProtocolOperate.SendCommandLockUser(curUserData.getUserid());
											mActivity.SendData(sendFrame, (byte) 23, (byte) 16);
										}
									});
					builder.setNegativeButton(R.string.common_cancel, new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
					builder.create().show();
				}

				if (getString(R.string.userfragment_unfreeze).equals(btnUserLock.getText().toString())) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setMessage(getString(R.string.userfragment_title2) + curUserData.getUsername());
					builder.setTitle(R.string.common_title);

					builder.setPositiveButton(R.string.common_ok,
									new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											byte[] sendFrame = LannomexProtocolOperate.SendCommandUnLockUser(curUserData.getUserid());
											mActivity.SendData(sendFrame, (byte) 24, (byte) 16);
										}
									});
					builder.setNegativeButton(R.string.common_cancel, new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
					builder.create().show();
				}
			}
		});

		// 用户限时开门设置
		btnLimitdSet = (Button) mActivity.findViewById(R.id.btnLimitedSet);
		btnLimitdSet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts above the slot range so that "not found" can be spotted after the loop;
				// any found index is 0 to 5.
				byte verifynum = 10;
				
				// A limited user looks for its own slot; an unlimited user takes the first free
				// slot, marked by userid 0. For example, if slots 0 and 1 are in use and slot 2
				// has userid 0, verifynum becomes 2.
				for (byte i = 0; i < 6; i++) {
					// 查看用户是否有已经存在的信息
					if (curUserData.getLimited()) {
						if (GlobalData.verifyList[i].getUserid() == curUserData.getUserid()) {
							verifynum = i;
							break;
						}
					}
					else {
						// 取一个可用值
						if (GlobalData.verifyList[i].getUserid() == 0) {
							verifynum = i;
							break;
						}
					}
				}

				// Only the starting value 10 can pass this test, meaning no slot was found, so the
				// full-list message is shown.
				if (verifynum > 6) {
					mActivity.showMessage(
							getString(R.string.userfragment_msglimitedfull),
							1);
				} else {
					Bundle bundle = new Bundle();
					bundle.putByte("userid", curUserData.getUserid());
					// The slot index is encoded by adding 64; slot 2 gives 66. The delete button
					// builds the same value from verifyno.
					bundle.putByte("senddatatype", (byte) (verifynum + 64));

					LimitedFragment limitedFragment = LimitedFragment.newInstance();
					limitedFragment.setArguments(bundle);
					FragmentTransaction fragmentTransaction = mActivity
							.getFragmentManager().beginTransaction();
					fragmentTransaction.replace(
							R.id.fragment_container, limitedFragment);
					// Added to the back stack so that going back returns to this user screen.
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
			}
		});
		
		// 限时开门删除
		btnLimitdDelete = (Button) mActivity
				.findViewById(R.id.btnLimitedCancel);
		btnLimitdDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing a limit only makes sense for a limited user; for others the click does
				// nothing.
				if (curUserData.getLimited()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mActivity);
					builder.setMessage(getString(R.string.userfragment_title_dellimited) + curUserData.getUsername());
					builder.setTitle(R.string.common_title);

					builder.setPositiveButton(R.string.common_ok,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// A fresh VerifyData with six zero hours and six zero minutes,
									// its default week and a zero flag byte is sent to the user's
									// slot to blank it on the lock.
									VerifyData verifyData = new VerifyData();
									byte[] bytenull = new byte[6];
									byte bytezero = 0;
									verifyData.setHour(bytenull);
									verifyData.setMin(bytenull);

									// Depends on verifyno having been set by RefLimited; slot 3
									// gives type 67, which is also passed as SendData's last
									// argument.
									byte sendDataType = (byte) (curUserData.getVerifyno() + 64);

									byte[] sendFrame = LannomexProtocolOperate.SendCommandVerifyTimeSet(sendDataType, bytezero, verifyData.getWeek(),
											verifyData.getHour(), verifyData.getMin());
									mActivity.SendData(sendFrame, (byte) 18, sendDataType);
								}
							});
					builder.setNegativeButton(R.string.common_cancel,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		});

		// 删除用户
		btnDeleteUser = (Button) mActivity.findViewById(R.id.btnDeleteUser);
		btnDeleteUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(getString(R.string.userfragment_title_deluser) + curUserData.getUsername());
				builder.setTitle(R.string.common_title);

				builder.setPositiveButton(R.string.common_ok,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								// The id is stored globally before the delete frame is sent so
								// other code can tell which user is being removed; this fragment
								// only pops itself on MESSAGE_USER_DELETE.
								GlobalData.UserDeleteNo = curUserData.getUserid();
								
								byte[] sendFrame = LannomexProtocolOperate.SendCommandDelUser(curUserData.getUserid());
								mActivity.SendData(sendFrame, (byte) 21, (byte) 16);
							}
						});
				builder.setNegativeButton(R.string.common_cancel,
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
		
		// 修改登陆密码
		btnSetLoginPass = (Button) mActivity.findViewById(R.id.btnSetLoginPass);
		btnSetLoginPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final EditText et = new EditText(v.getContext());
				// The password is masked while typed and capped at 12 characters by the length
				// filter.
				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
				et.setFocusable(true);
				
				new AlertDialog.Builder(v.getContext())
						.setTitle(getString(R.string.userfragment_title_inputpass) + curUserData.getUsername())
						.setIcon(R.drawable.passinput).setView(et)
						.setPositiveButton(R.string.common_ok, new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String strPassword = et.getText().toString();
								byte[] sendFrame = LannomexProtocolOperate.SendCommandAdminPassSetting(curUserData.getUserid(), strPassword);
								mActivity.SendData(sendFrame, (byte) 18, (byte) 96);
							}
						}).setNegativeButton(R.string.common_cancel, null).show();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		InitView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the views are bound later by InitView from onStart.
		return inflater.inflate(R.layout.fragment_user, null);
	}

	// 消息处理函数
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clearing sets the count straight to zero and shows it with the card unit.
			case MESSAGE_CARD_CLEAR:
				curUserData.setCardnum((byte)0);
				txtCardCount.setText(curUserData.getCardnum().toString()
						+ "  " + getString(R.string.common_cardunit));
				break;

			case MESSAGE_NAME_CHANGE:
				// Applies the name saved by the rename dialog and redraws the "id  name" title in
				// the same format as InitView.
				curUserData.setUsername(changeName);
				txtUserName.setText(curUserData.getUserid().toString() + "  " + curUserData.getUsername());
				break;

			case MESSAGE_CARD_ADD:
				// Each add message raises the byte count by one; the cast wraps, so 127 plus one
				// becomes -128.
				curUserData.setCardnum((byte)(curUserData.getCardnum() + 1));
				txtCardCount.setText(curUserData.getCardnum().toString()
						+ "  " + getString(R.string.common_cardunit));
				break;

			// Lock and unlock flip the lock icon, the stored flag and the button label together,
			// keeping the label test in the lock listener in step with the real state.
			case MESSAGE_USER_LOCK:
				imgLock.setVisibility(View.VISIBLE);
				curUserData.setUserlock(true);
				btnUserLock.setText(R.string.userfragment_unfreeze);
				break;

			case MESSAGE_USER_UNLOCK:
				curUserData.setUserlock(false);
				imgLock.setVisibility(View.GONE);
				btnUserLock.setText(R.string.userfragment_freeze);
				break;
				
			case MESSAGE_FINGER_CLEAR:
				// Fingerprint counts are drawn here without the two-space gap that InitView puts
				// in.
				curUserData.setFingernum((byte)0);
				txtFingerCount.setText(curUserData.getFingernum().toString() + getString(R.string.common_fingerunit));
				break;

			case MESSAGE_FINGER_ADD_COMPLETE:
				curUserData.setFingernum((byte)(curUserData.getFingernum() + 1));
				txtFingerCount.setText(curUserData.getFingernum().toString() + getString(R.string.common_fingerunit));
				break;

			case MESSAGE_USER_DELETE:
				// Leaves the screen once the lock confirms the deletion, returning to the previous
				// back-stack entry.
				mActivity.getFragmentManager().popBackStack();
				break;

			case MESSAGE_USER_LIMITED:
				// 清除对应信息
				VerifyData verifyData = new VerifyData();
				GlobalData.verifyList[curUserData.getVerifyno()] = verifyData;
				curUserData.setLimited(false);
				curUserData.setVerifyno((byte) 0);

				// The flag was just set to false, so the run-limited label is the one shown here.
				if (curUserData.getLimited()) {
					btnLimitdSet.setText(getString(R.string.userfragment_editlimited));
				} else {
					btnLimitdSet.setText(getString(R.string.userfragment_runlimited));
				}

				// Resets the limit labels to the same "no limit" display RefLimited uses for an
				// unlimited user.
				txtUserWeek.setText(getString(R.string.userfragment_nolimited));
				txtUserTime1.setText("");
				txtUserTime2.setText("");
				txtUserTime3.setText("");
				break;		
				
			default:
				break;
			}
		}
	};

	/**
	 * Set on the first back press and never cleared in this class, so only one press is handled
	 * here.
	 */
	private boolean hadIntercept;
	// 实现返回监听
	@Override
	protected boolean onBackPressed() {
		// The first press pops the back stack itself and returns true to consume the event; later
		// presses return false so the default back handling runs.
		if (hadIntercept) {
			return false;
		}
		getActivity().getFragmentManager().popBackStack();
		hadIntercept = true;
		return true;
	}
}
