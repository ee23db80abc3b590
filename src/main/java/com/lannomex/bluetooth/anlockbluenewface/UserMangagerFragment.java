/*
 * Shows the lock's users as a letter-indexed, searchable list, adds users through a name dialog
 * and opens a per-user screen when one is tapped. The fragment registers its Handler with
 * MainActivity on resume. A message of 0 (user list loaded) or MESSAGE_USER_ADD (user added) makes
 * initViews rebuild the list from GlobalData.userListAll. filledData turns each UserData into a
 * SortModel with a pinyin sort letter and writes the user, fingerprint and card totals. filterData
 * narrows that list as the search box changes. The add dialog keeps the typed name in AddUserName,
 * and the later add reply reads it.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.SearchUser.CharacterParser;
import com.lannomex.bluetooth.anlockbluenewface.SearchUser.ClearEditText;
import com.lannomex.bluetooth.anlockbluenewface.SearchUser.PinyinComparator;
import com.lannomex.bluetooth.anlockbluenewface.SearchUser.SideBar;
import com.lannomex.bluetooth.anlockbluenewface.SearchUser.SortAdapter;
import com.lannomex.bluetooth.anlockbluenewface.SearchUser.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserMangagerFragment extends BackHandledFragment {
	private Button btnAddUser;
	private MainActivity mActivity;
	/**
	 * Name typed in the add dialog, untrimmed; it is read back when the MESSAGE_USER_ADD reply
	 * arrives, so it must be set before that reply.
	 */
	private String AddUserName;

	// 数据收发事件标识
	public static final int MESSAGE_USER_ADD = 10;
	/**
	 * False until the first back press; onBackPressed uses it to intercept only once.
	 */
	private boolean hadIntercept;

	private ClearEditText mClearEditText;
	private TextView txtSumShow;
	private static final String TAG = MainActivity.class.getSimpleName();

	public static UserMangagerFragment newInstance() {
		UserMangagerFragment f = new UserMangagerFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window resizes when the keyboard opens, so the filter box and list stay visible.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// mActivity is already set here because Android calls onAttach before onCreate.
		mActivity.LoadUserList();
	}

	// 碎片与其所属的Activity关联时调用该方法
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Replies from MainActivity reach this fragment only while it is resumed and registered as
		// the handler.
		mActivity.setHandler(handler);

	}

	// 自定义的 handler
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte addUserNo;
			switch (msg.what) {

			// 查询用户列表返回
			case 0:
				Log.w(TAG, "message is send");

				// Both branches call initViews; it decides for itself between the list and the
				// empty view.
				if (GlobalData.userListAll.size() > 0) {
					initViews();
				} else {
					initViews();

				}

				break;

			// 添加用户返回
			case MESSAGE_USER_ADD:
				// The lock returns the id it assigned; the name comes from AddUserName, not from
				// the message.
				addUserNo = msg.getData().getByte("userid");

				UserData userData = new UserData();
				userData.setUserid(addUserNo);
				userData.setUsername(AddUserName);
				userData.setLimited(false);
				GlobalData.userListAll.add(userData);
				// userCount is kept in step with the list by hand, because initViews tests
				// userCount rather than the list size.
				GlobalData.userCount = GlobalData.userCount + 1;

				initViews();
				break;
			default:
				break;
			}
		}
	};

	private CharacterParser characterParser;
	private List<SortModel> SourceDateList;
	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;
	private SortAdapter adapter;
	private SideBar sideBar;
	private TextView dialog;
	private ListView sortListView;

	/**
	 * Looks up the views, wires the add button, side bar and item clicks, then builds the list
	 * when userCount is between 1 and 199 and otherwise shows the empty view with zero totals. Any
	 * exception is shown to the user through showMessage.
	 */
	private void initViews() {
		try {
			// 实例化汉字转拼音类
			characterParser = CharacterParser.getInstance();
			// Cleared so the empty branch below sets no stale adapter on the list.
			adapter = null;

			pinyinComparator = new PinyinComparator();

			btnAddUser = (Button) getActivity().findViewById(
					R.id.btnAddUser);

			sideBar = (SideBar) getActivity().findViewById(R.id.sidrbar);
			dialog = (TextView) getActivity().findViewById(R.id.dialog);
			sideBar.setTextView(dialog);

			btnAddUser.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final EditText et = new EditText(v.getContext());
				   et.setFocusable(true);
					new AlertDialog.Builder(v.getContext())
							.setTitle(R.string.usermagager_title_inputusername)
							.setIcon(R.drawable.passinput).setView(et)
							.setPositiveButton(R.string.common_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The untrimmed text is kept here while only the
											// trimmed name goes into the command frame.
											AddUserName = et.getText()
													.toString();
											MainActivity mainActivity = (MainActivity) getActivity();
											byte[] sendFrame = LannomexProtocolOperate
													.SendCommandAddUser(AddUserName
															.trim());

											// 发送增加新用户命令
											mainActivity
													.SendData(
															sendFrame,
															(byte) 20,
															(byte) 17);
										}
									}).setNegativeButton(R.string.common_cancel, null).show();
				}
			});
			sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
				@Override
				public void onTouchingLetterChanged(String s) {
					// 该字母首次出现的位置
					if (GlobalData.userListAll.size() > 0) {

						// Returns the first list position whose sort letter matches the touched
						// letter, or -1 when no user has that letter.
						int position = adapter.getPositionForSection(s
								.charAt(0));
						if (position != -1) {
							sortListView.setSelection(position);
						}
					}
				}
			});

			sortListView = (ListView) getActivity().findViewById(
					R.id.country_lvcountry);

			sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					byte userid = ((SortModel) adapter.getItem(position))
							.getUserid();

					Bundle b = new Bundle();

					// 把用户id写到bundle对象里， 转入下一个新的界面中
					b.putByte("userid", userid);
					UserFragment secondFragment = UserFragment.newInstance();
					secondFragment.setArguments(b);
					FragmentTransaction fragmentTransaction = getFragmentManager()
							.beginTransaction();

					fragmentTransaction.replace(R.id.fragment_container,
							secondFragment);
					// Back navigation returns to this list instead of leaving the activity.
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();

				}
			});

			// 处理用户列表
			SideBar sideBar = (SideBar) mActivity.findViewById(R.id.sidrbar);
			// For example, a count of 0 or 200 takes the else branch, which hides the side bar and
			// shows zero totals.
			if (GlobalData.userCount < 200
					&& GlobalData.userCount > 0) {

				sideBar.setVisibility(View.VISIBLE);
				SourceDateList = filledData();

				// 根据a-z进行排序源数据
				Collections.sort(SourceDateList, pinyinComparator);

				// The adapter is only created on this branch, so the filter and side-bar handlers
				// depend on it.
				adapter = new SortAdapter(getActivity(), SourceDateList);
				sortListView.setAdapter(adapter);

				mClearEditText = (ClearEditText) getActivity().findViewById(
						R.id.filter_edit);

				// 根据输入框输入值的改变来过滤搜索
				mClearEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
						filterData(s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
			} else {
				sideBar.setVisibility(View.INVISIBLE);
				sortListView.setEmptyView(mActivity
						.findViewById(android.R.id.empty));
				sortListView.setAdapter(adapter);
				txtSumShow.setText(getString(R.string.usermanager_lable_total)
						+ String.valueOf(0) + "    "
						+ getString(R.string.usermanager_lable_fingernum)
						+ String.valueOf(0) + "     "
						+ getString(R.string.usermanager_lable_cardnum)
						+ String.valueOf(0));
				
				// The progress dialog is hidden here only; the non-empty branch leaves it alone.
				mActivity.m_pDialog.hide();
			}
		} catch (Exception ex) {
			mActivity.showMessage(
					getString(R.string.main_receive_error) + ex.toString(), 2);
		}
	}

	/**
	 * 为ListView填充数据
	 * 
	 * @return
	 */
	private List<SortModel> filledData() {
		// Builds one SortModel per user in GlobalData.userListAll order and sums the card and
		// fingerprint counts as it goes.
		List<SortModel> mSortList = new ArrayList<SortModel>();
		int cardCount = 0;
		int fingerCount = 0;

		for (int i = 0; i < GlobalData.userListAll.size(); i++) {
			SortModel sortModel = new SortModel();
			UserData userdata = GlobalData.userListAll.get(i);

			sortModel.setUserData(userdata);
			sortModel.setUserid(userdata.getUserid());
			sortModel.setName(userdata.getUsername());

			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(userdata.getUsername());
			// The sort letter is the uppercased first character of the pinyin: for example, a
			// pinyin starting with "z" gives "Z", and one starting with "3" gives "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);

			cardCount = cardCount + userdata.getCardnum();
			fingerCount = fingerCount + userdata.getFingernum();

		}
		int userCount = GlobalData.userListAll.size();

		// The totals line shows the list size as the user count, not GlobalData.userCount.
		txtSumShow.setText(getString(R.string.usermanager_lable_total)
				+ String.valueOf(userCount) + "    "
				+ getString(R.string.usermanager_lable_fingernum)
				+ String.valueOf(fingerCount) + "     "
				+ getString(R.string.usermanager_lable_cardnum)
				+ String.valueOf(cardCount));

		return mSortList;

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		List<SortModel> filterDateList = new ArrayList<SortModel>();

		if (TextUtils.isEmpty(filterStr)) {
			// An empty filter restores the full list. This is the same object as SourceDateList,
			// so the sort below reorders the source in place.
			filterDateList = SourceDateList;
		} else {
			filterDateList.clear();
			for (SortModel sortModel : SourceDateList) {
				String name = sortModel.getName();
				// An entry matches when its name contains the text anywhere or its pinyin starts
				// with it; for example, typing "zh" matches a name whose pinyin begins "zhang".
				if (name.indexOf(filterStr) != -1
						|| characterParser.getSelling(name).startsWith(
								filterStr)) {
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		adapter.updateListView(filterDateList);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Fetched before initViews because filledData and the empty branch write to it.
		txtSumShow = (TextView) mActivity.findViewById(R.id.txtSumShow);

		initViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without a parent; initViews finds its widgets through the activity.
		return inflater.inflate(R.layout.activity_user_manager, null);

	}

	@Override
	protected boolean onBackPressed() {

		// The first back press pops the back stack and consumes the event; later presses return
		// false and are not handled here.
		if (!hadIntercept) {
			getActivity().getFragmentManager().popBackStack();
			hadIntercept = true;

			return true;
		}

		return false;

	}

}
