/*
 * Connects to one lock through UartService, opens the login dialog once connected, and logs in
 * either directly as admin or after looking up the user's ID by name. Every request is a frame
 * queued by SendData or SendDataList with the reply command and data type it awaits. SendNext
 * writes one frame at a time and arms a timeout, and ProcessReceiveData decrypts each reply, frees
 * the waiting frame when it matches, and dispatches on command and type. Multi-step reads chain
 * their next request from the reply handler, and results go to the screen registered with
 * setHandler or into GlobalData.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lannomex.bluetooth.anlockbluenewface.appwidget.WidgetDBManager;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.DBManager;
import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.SaveUserData;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.GlobalBle;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.UUID;

/**
 * 锁画面：连接保存的锁(DeviceAdapter传入"saveuser")，登录，按权限显示功能菜单。
 * 各功能画面通过SendData发送命令帧，本画面逐帧写给锁，解密锁的回复，
 * 按回复的命令和数据用途把结果发给setHandler登记的当前画面。
 */
public class MainActivity extends AppCompatActivity implements LoginFragment.LoginInputListener, BackHandledInterface {
    public static final UUID UART_SERVICE_UUID = GlobalBle.RX_SERVICE_UUID;
    // 连接状态，同GlobalData.mState
    static final int UART_PROFILE_CONNECTED = 20;
    static final int UART_PROFILE_DISCONNECTED = 21;
    // 管理员登录用的用户ID
    private static final byte ADMIN_ID = (byte) 0xFA;
    // 等待锁回复的时间
    private static final long SEND_TIMEOUT = 5000;
    /**
     * Key used by SaveLogin both to encrypt stored passwords and to decrypt them for comparison.
     * With a different key, passwords already saved would no longer decrypt to the entered one,
     * and every login would be saved again.
     */
    private static final String DES_KEY = "LANNOMEX";

    public TextView txtDeviceName;
    public TextView txtDeviceAddress;
    public Button btnConnect;
    public DBManager dbManager;
    public UartService mService;
    public ProgressDialog m_pDialog;
    /**
     * Read from the ISSAVEDEVICE preference; it controls both remembering the last connected
     * address and saving logins.
     */
    public boolean isSaveDevice = true;
    // 日志分页：下一页的起始记录
    public int nextLogRecord = 1;
    // 正在设置的开门密码
    public String changpassstr = "";
    // 广播类型的设置与查询
    public boolean isbroadtype = false;
    public boolean issearchbroadtype = false;
    // 淘宝试用授权
    public boolean taobaoMode = false;
    public boolean taobaoAuth = false;
    public int taobaoDay = 0;
    public long taobaoDeviceId = 0;
    /**
     * Read when the first authorization packet succeeds (case 0x1265), so it has to hold the
     * second packet's payload before that reply arrives.
     */
    public byte[] taobaoAesbyte;

    private GridView gridMenu;
    private SaveUserData saveUser;
    private BackHandledFragment mBackHandedFragment;
    private MessageFragment messageFragment;
    // 当前画面的消息处理
    private Handler mHandler;
    /**
     * Created on the thread that builds the activity; it only ever runs timeoutRunnable, and its
     * callbacks are removed on disconnect and in onDestroy.
     */
    private final Handler sendHandler = new Handler();
    // 待发送的帧和正在等待回复的帧
    private final LinkedList<SendItem> sendQueue = new LinkedList<SendItem>();
    /**
     * Non-null while a frame has been written and is waiting. SendNext does nothing until it
     * returns to null through a matching reply, the timeout, or a disconnect.
     */
    private SendItem curSend;
    // 登录中的用户
    private String loginName = "";
    private String loginPass = "";
    private boolean loginSave = false;

    /**
     * 一个待发送的帧和它等待的回复(命令、数据用途)
     */
    private static class SendItem {
        byte[] frame;
        /**
         * Payload bytes 4..17 of the decoded outgoing frame, kept so that a reply can refer back
         * to what was sent (the lock-name reply reads the new name from here).
         */
        byte[] data;
        /**
         * 0 means no reply is awaited; the item then only holds the line for 200 ms before the
         * next frame is written.
         */
        byte replyCmd;
        byte replyType;
    }

    /**
     * Posted by SendNext for the frame in curSend and removed when a matching reply arrives, so
     * when it runs, curSend is still the unanswered frame.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // 锁没有回复，继续发送后面的帧；不等回复的帧(replyCmd为0)只隔开200ms
            if (curSend.replyCmd != 0) {
                showMessage(getString(R.string.main_timeout), 1);
            }
            // Must be cleared before SendNext, which returns at once while curSend is set;
            // otherwise the queue would stay blocked.
            curSend = null;
            SendNext();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        txtDeviceName = (TextView) findViewById(R.id.txtDeviceName);
        txtDeviceAddress = (TextView) findViewById(R.id.txtDeviceAddress);
        btnConnect = (Button) findViewById(R.id.btnConnect);
        gridMenu = (GridView) findViewById(R.id.gridmenu);
        dbManager = new DBManager(this);
        m_pDialog = new ProgressDialog(this);
        m_pDialog.setMessage(getString(R.string.Loading));
        // Same preferences file that showDeviceScanningDialog and onUartConnected use for
        // DEVICEADDRESS.
        SharedPreferences sp = getSharedPreferences("ANLOCKSHARE", MODE_PRIVATE);
        isSaveDevice = sp.getBoolean("ISSAVEDEVICE", true);
        GlobalData.isdst = sp.getBoolean("ISSAVEGST", false);
        // 新画面从未连接、未登录开始
        GlobalData.mState = UART_PROFILE_DISCONNECTED;
        GlobalData.loginState = false;
        GlobalData.loginRole = -1;
        GlobalData.loginuser = "";

        // UartService reports connection changes and received frames through this listener; each
        // raw frame goes straight to ProcessReceiveData for decryption and dispatch.
        mService = new UartService(this, new UartService.UartListener() {
            @Override
            public void onUartConnected() {
                MainActivity.this.onUartConnected();
            }

            @Override
            public void onUartDisconnected() {
                MainActivity.this.onUartDisconnected();
            }

            @Override
            public void onUartReceive(byte[] frame) {
                ProcessReceiveData(frame);
            }
        });
        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles the link: it disconnects when connected, otherwise it
                // reconnects to the saved or last-used address.
                if (GlobalData.mState == UART_PROFILE_CONNECTED) {
                    mService.disconnect();
                } else {
                    showDeviceScanningDialog(UART_SERVICE_UUID, true);
                }
            }
        });
        // 打开功能画面时隐藏菜单
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                gridMenu.setVisibility(getFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        // Absent when the screen is opened without a saved lock; the full menu is then shown until
        // LoginSuccess sets it by the logged-in role.
        saveUser = (SaveUserData) getIntent().getSerializableExtra("saveuser");
        SetMenu(saveUser == null || saveUser.getUsername().trim().equals("admin"));
        if (saveUser != null) {
            txtDeviceName.setText(saveUser.getDevicename());
            txtDeviceAddress.setText(saveUser.getMac());
            // Connecting at once means a successful connect calls ShowLogin(true), so the saved
            // username is offered for automatic login.
            showDeviceScanningDialog(UART_SERVICE_UUID, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending timeout so SendNext cannot run against a destroyed activity.
        sendHandler.removeCallbacksAndMessages(null);
        mService.disconnect();
        mService.close();
        m_pDialog.dismiss();
        // GlobalData outlives this activity, so connection and login state are reset for the next
        // screen.
        GlobalData.mState = UART_PROFILE_DISCONNECTED;
        GlobalData.loginState = false;
    }

    /**
     * 管理员显示全部功能，普通用户显示开门、日志、设置、锁信息
     */
    private void SetMenu(boolean isadmin) {
        if (isadmin) {
            gridMenu.setAdapter(new AppAdapter(this, getFragmentManager()));
        } else {
            gridMenu.setAdapter(new AppAdapter2(this, getFragmentManager()));
        }
    }

    /**
     * 连接保存的锁：DeviceAdapter传入的锁，没有时用上次连接的地址
     */
    public void showDeviceScanningDialog(UUID filter, boolean discoverableRequired) {
        // A saved lock's address takes priority over the remembered DEVICEADDRESS. With neither,
        // an out-of-range message is shown and no connection is attempted.
        String mac = saveUser != null ? saveUser.getMac()
                : getSharedPreferences("ANLOCKSHARE", MODE_PRIVATE).getString("DEVICEADDRESS", "");
        if (mac.trim().equals("")) {
            showMessage(getString(R.string.ble_not_range), 1);
            return;
        }
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (saveUser == null && adapter != null) {
            // 没有保存的锁时显示锁广播的名称
            txtDeviceName.setText(adapter.getRemoteDevice(mac.trim()).getName());
        }
        txtDeviceAddress.setText(mac.trim());
        // The dialog stays up until onUartConnected or onUartDisconnected hides it, or until
        // connect returns false just below.
        m_pDialog.show();
        if (!mService.connect(adapter, mac.trim())) {
            m_pDialog.hide();
            showMessage(getString(R.string.ble_not_range), 1);
        }
    }

    private void onUartConnected() {
        GlobalData.mState = UART_PROFILE_CONNECTED;
        btnConnect.setText(R.string.disconnect);
        m_pDialog.hide();
        // Remembers this address so that a later start without a saved lock reconnects to it.
        if (isSaveDevice) {
            getSharedPreferences("ANLOCKSHARE", MODE_PRIVATE).edit().putString("DEVICEADDRESS", mService.getDeviceMac()).commit();
        }
        // 有保存的登录时自动登录
        ShowLogin(saveUser != null);
    }

    private void onUartDisconnected() {
        GlobalData.mState = UART_PROFILE_DISCONNECTED;
        GlobalData.loginState = false;
        btnConnect.setText(R.string.connect);
        // The waiting frame and all queued frames are dropped, so nothing queued before the
        // disconnect is written after a reconnect.
        sendHandler.removeCallbacks(timeoutRunnable);
        sendQueue.clear();
        curSend = null;
        m_pDialog.hide();
    }

    /**
     * 已连接未登录时显示登录框
     */
    public void CallLogin() {
        ShowLogin(false);
    }

    private void ShowLogin(boolean issave) {
        // The saved username is passed even when issave is false; issave is true only on the
        // automatic path after connecting with a saved lock.
        String username = saveUser == null ? "" : saveUser.getUsername();
        LoginFragment loginFragment = LoginFragment.newInstance(issave, mService.getDeviceMac(), username);
        loginFragment.show(getFragmentManager(), "LoginFragment");
    }

    /**
     * 登录：管理员直接登录，其他用户先按用户名查询用户ID
     */
    @Override
    public void onLoginInputComplete(String username, String password, boolean issavepass) {
        // Kept for the reply handlers: case 0x1110 sends the real login with loginPass,
        // LoginSuccess checks loginName for the admin role, and SaveLogin stores both.
        loginName = username.trim();
        loginPass = password;
        loginSave = issavepass;
        // Reset before sending, so a failed or unanswered login leaves the user logged out.
        GlobalData.loginState = false;
        if (loginName.equals("admin")) {
            // The reply is expected as command 0x19 with type 0x60 and is handled by case 0x1960
            // in ProcessReply.
            SendData(LannomexProtocolOperate.SendCommandLogin(ADMIN_ID, password), (byte) 0x19, (byte) 0x60);
        } else {
            // The reply lands in case 0x1110, which carries the user ID and then sends the actual
            // login.
            SendData(LannomexProtocolOperate.SendCommandSearchName(loginName), (byte) 0x11, (byte) 0x10);
        }
    }

    private void LoginSuccess() {
        boolean isadmin = loginName.equals("admin");
        GlobalData.loginState = true;
        GlobalData.loginuser = loginName;
        // Non-admin users get role 1 and keep the loginUserid already stored by the 0x1110 reply.
        GlobalData.loginRole = isadmin ? 0 : 1;
        if (isadmin) {
            GlobalData.loginUserid = ADMIN_ID;
        }
        SetMenu(isadmin);
        showMessage(getString(R.string.main_login_success), 0);
        // 校准锁的时间，夏令时快一小时
        SendDataList(LannomexProtocolOperate.SendCommandTime(new Date(System.currentTimeMillis() + (GlobalData.isdst ? 3600000 : 0))), (byte) 0, (byte) 0);
        // Saving needs both the save choice made at login and the ISSAVEDEVICE preference.
        if (loginSave && isSaveDevice) {
            SaveLogin();
        }
    }

    /**
     * 保存登录的用户名和密码(DES加密)，已保存的相同登录不再保存
     */
    private void SaveLogin() {
        String mac = mService.getDeviceMac();
        SaveUserData saved = dbManager.querymac(mac, loginName);
        if (saved != null && loginPass.equals(com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode.decoderByDES(saved.getPassword(), DES_KEY))) {
            return;
        }
        try {
            SaveUserData userData = new SaveUserData();
            userData.setUsername(loginName);
            userData.setPassword(com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode.encoderByDES(loginPass, DES_KEY));
            userData.setMac(mac);
            userData.setDevicetype("lock");
            userData.setDevicename(txtDeviceName.getText().toString());
            // Deleting by address and username before adding keeps one row per lock and user, in
            // both the main database and the widget database.
            dbManager.deletemacandusername(mac, loginName);
            dbManager.add(userData);
            // 桌面小部件的锁列表
            WidgetDBManager widgetDBManager = new WidgetDBManager(this);
            widgetDBManager.deletemacandusername(mac, loginName);
            widgetDBManager.add(userData);
        } catch (Exception ex) {
            showMessage(String.valueOf(ex.getMessage()), 1);
        }
    }

    /**
     * 读取全部用户和六组限时：用户数量 -> 逐个用户 -> 限时0..5，完成后通知画面(what=0)
     */
    public void LoadUserList() {
        // UserListStatus true makes the 0x1104, 0x1112 and 0x40..0x45 reply handlers keep chaining
        // requests instead of answering a single query.
        GlobalData.UserListStatus = true;
        GlobalData.userListAll.clear();
        GlobalData.userCount = 0;
        // Each slot is replaced with an empty group, so a group not read back in this pass stays
        // empty instead of keeping earlier data.
        for (int i = 0; i < GlobalData.verifyList.length; i++) {
            GlobalData.verifyList[i] = new VerifyData();
            GlobalData.verifyList[i].setHour(new byte[6]);
            GlobalData.verifyList[i].setMin(new byte[6]);
        }
        SendData(LannomexProtocolOperate.SendCommandUserCount(), (byte) 0x11, (byte) 0x04);
    }

    /**
     * Only the screen registered here receives result messages; registering replaces the previous
     * screen, and null makes SendMessage drop every result.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void showMessage(String text, int kind) {
        // Kind 0 gives a short success toast; any other value, including 2 for receive errors,
        // gives a long failure toast.
        if (kind == 0) {
            GlobalData.ShowSuccessMsg(this, text);
        } else {
            GlobalData.ShowFailMsg(this, text);
        }
    }

    public String getSoftwareVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * 测试画面没有菜单项，从选项菜单打开
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_test) {
            // 测试画面没有自己的消息处理，回复不再发给之前的画面
            mHandler = null;
            getFragmentManager().beginTransaction().replace(R.id.fragment_container, TestFragment.newInstance())
                    .addToBackStack(null).commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setSelectedFragment(BackHandledFragment selectedFragment) {
        mBackHandedFragment = selectedFragment;
    }

    @Override
    public void onBackPressed() {
        // 先交给当前画面处理
        if (mBackHandedFragment != null && mBackHandedFragment.isAdded() && mBackHandedFragment.onBackPressed()) {
            return;
        }
        // Pops one function screen; the back-stack listener shows the menu again once the stack is
        // empty.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 发送一帧，显示等待框；帧逐个发送，收到回复(或超时)后发送下一帧
     *
     * @param frame     :LannomexProtocolOperate组合的帧
     * @param replyCmd  :等待的回复命令(发送命令+0x10)
     * @param replyType :等待的回复数据用途
     */
    public void SendData(byte[] frame, byte replyCmd, byte replyType) {
        // SendNext hides this dialog once the queue runs empty or a write fails.
        m_pDialog.show();
        SendDataList(frame, replyCmd, replyType);
    }

    /**
     * 同SendData，不显示等待框(日志分页)
     */
    public void SendDataList(byte[] frame, byte replyCmd, byte replyType) {
        if (frame == null) {
            // 组帧失败(如用户名过长)
            showMessage(getString(R.string.main_operate_fail), 1);
            // SendNext is still called, so an idle queue hides the waiting dialog that SendData
            // showed.
            SendNext();
            return;
        }
        SendItem item = new SendItem();
        item.frame = frame;
        // Decoding the outgoing frame gives plain payload bytes 4..17, the same layout
        // ProcessReceiveData reads from replies. Decode touches index 19, so frames need at least
        // 20 bytes.
        item.data = Arrays.copyOfRange(Decode(frame), 4, 18);
        item.replyCmd = replyCmd;
        item.replyType = replyType;
        // FIFO order: frames go out in the order they were queued.
        sendQueue.offer(item);
        SendNext();
    }

    private void SendNext() {
        // Only one frame is in flight; the others wait in sendQueue until it is answered or times
        // out.
        if (curSend != null) {
            return;
        }
        curSend = sendQueue.poll();
        if (curSend == null) {
            m_pDialog.hide();
            return;
        }
        // When disconnected or when the write fails, the whole queue is dropped, so the remaining
        // steps of a chained read are not sent.
        if (GlobalData.mState != UART_PROFILE_CONNECTED || !mService.writeRXCharacteristic(curSend.frame)) {
            sendQueue.clear();
            curSend = null;
            m_pDialog.hide();
            showMessage(getString(R.string.main_disconnected), 1);
            return;
        }
        // Example: a login frame waits up to 5000 ms for its reply, while the time-sync frame with
        // replyCmd 0 holds the line for only 200 ms.
        sendHandler.postDelayed(timeoutRunnable, curSend.replyCmd != 0 ? SEND_TIMEOUT : 200);
    }

    /**
     * 解密一帧(公寓锁编码，同LannomexProtocol.ToTargetDevice)
     */
    private static byte[] Decode(byte[] frame) {
        // Works on a copy, so the caller's frame is unchanged. Byte 0 is never XORed, bytes 1 and
        // 19 use keystream bytes 0 and 1, and bytes 2..18 use the keystream byte with the same
        // index.
        byte[] data = frame.clone();
        byte[] decpty = SecurityEncode.PrngDecpty(data);
        data[1] ^= decpty[0];
        data[19] ^= decpty[1];
        for (int i = 2; i < 19; i++) {
            data[i] ^= decpty[i];
        }
        return data;
    }

    /**
     * 处理锁的回复：[2]命令 [3]数据用途 [4..17]数据
     */
    private void ProcessReceiveData(byte[] frame) {
        byte[] receiveData = Decode(frame);
        byte commandType = receiveData[2];
        byte dataType = receiveData[3];
        byte[] data = Arrays.copyOfRange(receiveData, 4, 18);
        // A reply matches when its command equals replyCmd and its type equals replyType or is -1
        // (0xFF, the error type). Any other reply, including one arriving after a timeout, is
        // still dispatched with sent null, and the waiting frame keeps waiting.
        SendItem sent = curSend;
        // 回复了正在等待的帧
        if (sent != null && commandType == sent.replyCmd && (dataType == sent.replyType || dataType == -1)) {
            sendHandler.removeCallbacks(timeoutRunnable);
            curSend = null;
        } else {
            sent = null;
        }
        // An exception from a handler, such as one from a malformed reply, is shown as a toast and
        // does not stop the receive path.
        try {
            if (dataType == -1) {
                ProcessError(commandType, data, sent);
            } else {
                ProcessReply(commandType, dataType, data, sent);
            }
        } catch (Exception ex) {
            showMessage(getString(R.string.main_receive_error) + ex.toString(), 2);
        }
        // If a handler already sent a follow-up frame, curSend is set again and this call does
        // nothing; otherwise the next queued frame starts.
        SendNext();
    }

    private void ProcessError(byte commandType, byte[] data, SendItem sent) {
        // 查询广播类型不被支持
        if (commandType == 0x11 && sent != null && sent.replyType == 0x0D && issearchbroadtype) {
            SendMessage(SettingFragment.MESSAGE_SETTING_NOSUP, null);
            return;
        }
        String[] errors = getResources().getStringArray(R.array.main_lock_errors);
        // code indexes main_lock_errors. Zero, negative bytes (0x80 and above) and codes past the
        // array end fall back to main_operate_fail; for example, 0x85 is -123 and gives the
        // fallback.
        int code = data[0];
        showMessage(code > 0 && code < errors.length ? errors[code] : getString(R.string.main_operate_fail), 1);
    }

    private void ProcessReply(byte commandType, byte dataType, byte[] data, SendItem sent) {
        // Meaningful only for replies whose first data byte is a status; the lookup, count and
        // read replies use data[0] as a value instead.
        boolean ok = data[0] == 1;
        Bundle bundle = new Bundle();
        int type = dataType & 0xff;
        // The key combines both bytes as unsigned: command 0x11 with type 0x12 gives 0x1112. Types
        // 0x22..0x2B and 0x40..0x45 are not listed and fall through to default.
        switch ((commandType & 0xff) << 8 | type) {
            case 0x1110:
                // 按用户名查到的用户ID，0为没有此用户
                if (data[0] == 0) {
                    showMessage(getString(R.string.main_login_fail), 1);
                } else {
                    // Stored before the login reply, so a non-admin session keeps the ID it logged
                    // in with.
                    GlobalData.loginUserid = data[0];
                    SendData(LannomexProtocolOperate.SendCommandLogin(data[0], loginPass), (byte) 0x19, (byte) 0x60);
                }
                break;
            case 0x1960:
                if (ok) {
                    // [1]淘宝试用模式 [2]试用剩余天数
                    taobaoMode = data[1] == 1;
                    taobaoDay = data[2] & 0xff;
                    LoginSuccess();
                } else {
                    showMessage(getString(R.string.main_login_fail), 1);
                }
                break;
            case 0x1600:
                showMessage(getString(R.string.main_opendoor_success), 0);
                break;
            case 0x1104:
                // 用户数量和第一个用户ID
                GlobalData.userCount = data[0] & 0xff;
                if (GlobalData.UserListStatus) {
                    if (data[0] != 0 && data[1] != 0) {
                        SendData(LannomexProtocolOperate.SendCommandUserForId(data[1]), (byte) 0x11, (byte) 0x12);
                    } else {
                        SendData(LannomexProtocolOperate.SendCommandVerifyTimeGet((byte) 0), (byte) 0x11, (byte) 0x40);
                    }
                }
                break;
            case 0x1112:
                // [0]ID [1..9]用户名 [10]指纹数 [11]卡数 [12]冻结 [13]下一个用户ID
                UserData userData = new UserData();
                userData.setUserid(data[0]);
                userData.setUsername(SecurityEncode.BytearrayToGB2312(Arrays.copyOfRange(data, 1, 10)));
                userData.setFingernum(data[10]);
                userData.setCardnum(data[11]);
                userData.setUserlock(data[12] != 0);
                // Outside a list load, this answers a single-user query and goes to the screen as
                // otheruser. During a load, each user is appended and data[13] names the next one,
                // with 0 ending the chain and starting limited group 0.
                if (!GlobalData.UserListStatus) {
                    bundle.putSerializable("otheruser", userData);
                    SendMessage(OtherUserFragment.MESSAGE_OTHER_FINISH, bundle);
                } else if (data[13] != 0) {
                    GlobalData.userListAll.add(userData);
                    SendData(LannomexProtocolOperate.SendCommandUserForId(data[13]), (byte) 0x11, (byte) 0x12);
                } else {
                    GlobalData.userListAll.add(userData);
                    SendData(LannomexProtocolOperate.SendCommandVerifyTimeGet((byte) 0), (byte) 0x11, (byte) 0x40);
                }
                break;
            case 0x1411:
                // 新用户ID，0为失败
                if (data[0] != 0) {
                    bundle.putByte("userid", data[0]);
                    SendMessage(UserMangagerFragment.MESSAGE_USER_ADD, bundle);
                } else {
                    showMessage(getString(R.string.main_operate_fail), 1);
                }
                break;
            case 0x1211:
                SendResult(ok, UserFragment.MESSAGE_NAME_CHANGE);
                break;
            case 0x1710:
                SendResult(ok, UserFragment.MESSAGE_USER_LOCK);
                break;
            case 0x1810:
                SendResult(ok, UserFragment.MESSAGE_USER_UNLOCK);
                break;
            case 0x1510:
                // 删除的用户从列表中去掉
                if (ok) {
                    // Breaking right after remove avoids a ConcurrentModificationException from
                    // the for-each iterator; only the first user with UserDeleteNo is removed.
                    for (UserData user : GlobalData.userListAll) {
                        if (user.getUserid() == GlobalData.UserDeleteNo) {
                            GlobalData.userListAll.remove(user);
                            GlobalData.userCount--;
                            break;
                        }
                    }
                }
                SendResult(ok, UserFragment.MESSAGE_USER_DELETE);
                break;
            case 0x1520:
                SendResult(ok, UserFragment.MESSAGE_CARD_CLEAR);
                break;
            case 0x1521:
                SendResult(ok, UserFragment.MESSAGE_FINGER_CLEAR);
                break;
            case 0x1450:
            // Both replies carry an enrolment prompt code in data[0].
            case 0x0350:
                ProcessPrompt(data[0]);
                break;
            case 0x1A21:
                // 取消添加
                DismissMessage();
                showMessage(getString(R.string.main_operate_success), 0);
                break;
            case 0x1260:
            case 0x120D:
                // 用户密码、广播类型设置
                isbroadtype = false;
                showMessage(getString(ok ? R.string.main_operate_success : R.string.main_operate_fail), ok ? 0 : 1);
                break;
            case 0x1202:
                // 锁名称：更新显示和保存的名称
                if (ok && sent != null) {
                    String name = new String(sent.data, Charset.defaultCharset()).trim();
                    txtDeviceName.setText(name);
                    if (saveUser != null) {
                        saveUser.setDevicename(name);
                        dbManager.UpdateName(saveUser);
                    }
                }
                showMessage(getString(ok ? R.string.main_operate_success : R.string.main_operate_fail), ok ? 0 : 1);
                break;
            case 0x110D:
                // Ignored unless issearchbroadtype is set, so a stray reply of this type reaches
                // no screen.
                if (issearchbroadtype) {
                    bundle.putByte("broad", data[0]);
                    SendMessage(SettingFragment.MESSAGE_SETTING_SEARCH, bundle);
                }
                break;
            case 0x1103:
                bundle.putByte("battery", data[0]);
                SendMessage(LockInfoFragment.MESSAGE_LOCKINFO_BATTERY, bundle);
                break;
            case 0x1101:
                // Only the first four data bytes carry the lock time.
                bundle.putByteArray("locktime", Arrays.copyOf(data, 4));
                SendMessage(LockInfoFragment.MESSAGE_LOCKINFO_TIME, bundle);
                break;
            case 0x1151:
                // trim also drops trailing zero bytes, since they sort below the space character.
                bundle.putString("romver", new String(data, Charset.forName("US-ASCII")).trim());
                SendMessage(LockInfoFragment.MESSAGE_LOCKINFO_ROM, bundle);
                break;
            case 0x1130:
                ProcessLog(data);
                break;
            case 0x1264:
                // 锁的设备ID(低位在前)
                long deviceid = 0;
                // Example: data[0..7] = 01 02 00 00 00 00 00 00 gives 0x0201, which is 513.
                for (int i = 7; i >= 0; i--) {
                    deviceid = deviceid << 8 | (data[i] & 0xff);
                }
                bundle.putLong("deviceid", deviceid);
                SendMessage(LockInfoFragment.MESSAGE_LOCKINFO_AUTH, bundle);
                break;
            case 0x1265:
                // 淘宝授权第一包成功，发送第二包
                if (ok) {
                    // The second packet is sent only after the first succeeds; its reply arrives
                    // as case 0x1266.
                    SendData(LannomexProtocolOperate.SendCommandAuthTaobaoTwo(taobaoAesbyte), (byte) 0x12, (byte) 0x66);
                } else {
                    showMessage(getString(R.string.main_operate_fail), 1);
                }
                break;
            case 0x1266:
                if (ok) {
                    taobaoAuth = true;
                }
                SendResult(ok, LockInfoFragment.MESSAGE_LOCKINFO_AUTHFINISH);
                break;
            default:
                // Example: type 0x25 is password group 3, and type 0x42 is limited group 2.
                if (type >= 0x22 && type <= 0x2B) {
                    ProcessPassGroup(commandType, type - 0x22, data, ok);
                } else if (type >= 0x40 && type <= 0x45) {
                    ProcessLimited(commandType, type - 0x40, data, ok);
                }
                break;
        }
    }

    /**
     * 设置类回复：成功时通知画面，失败时提示
     */
    private void SendResult(boolean ok, int what) {
        if (ok) {
            SendMessage(what, null);
        } else {
            showMessage(getString(R.string.main_operate_fail), 1);
        }
    }

    private void SendMessage(int what, Bundle data) {
        if (mHandler == null) {
            // With no registered screen, the result is dropped silently.
            return;
        }
        // obtainMessage takes a pooled Message already targeted at mHandler.
        Message msg = mHandler.obtainMessage(what);
        if (data != null) {
            msg.setData(data);
        }
        mHandler.sendMessage(msg);
    }

    /**
     * 开门密码：读到一组后读下一组(0x22..0x2B)，密码倒序存放，0不是密码；设置成功后记下新密码
     */
    private void ProcessPassGroup(byte commandType, int index, byte[] data, boolean ok) {
        if (commandType == 0x11) {
            StringBuilder pass = new StringBuilder();
            // Example: data[0..7] = '4','3','2','1',0,0,0,0 gives "1234"; zero bytes are skipped
            // wherever they occur.
            for (int i = 7; i >= 0; i--) {
                if (data[i] != 0) {
                    pass.append((char) data[i]);
                }
            }
            GlobalData.passList[index] = pass.toString();
            SendMessage(PassManagerFragment.MESSAGE_PASS_SEARCH_FINISH, null);
            // 画面只读第一组，没有其它待发的帧时接着读下一组
            if (index < 9 && sendQueue.isEmpty() && curSend == null) {
                SendData(LannomexProtocolOperate.SendCommandGetPassGroup((byte) (index + 1)), (byte) 0x11, (byte) (0x23 + index));
            }
        } else if (commandType == 0x12) {
            if (ok) {
                // The list changes only on this reply, so changpassstr has to hold the new
                // password before the set request is sent.
                GlobalData.passList[index] = changpassstr;
            }
            SendResult(ok, PassManagerFragment.MESSAGE_PASS_SET_FINISH);
        }
    }

    /**
     * 限时组：读取时[0]用户ID [1]星期 [2..13]时、分交替；读完六组后通知用户列表画面
     */
    private void ProcessLimited(byte commandType, int index, byte[] data, boolean ok) {
        if (commandType == 0x11) {
            VerifyData verifyData = new VerifyData();
            byte[] hour = new byte[6];
            byte[] min = new byte[6];
            // Example: data[2..5] = 8, 30, 17, 0 gives hour[0]=8, min[0]=30, hour[1]=17 and
            // min[1]=0.
            for (int i = 0; i < 6; i++) {
                hour[i] = data[2 + i * 2];
                min[i] = data[3 + i * 2];
            }
            verifyData.setUserid(data[0]);
            verifyData.setWeek(data[1]);
            verifyData.setHour(hour);
            verifyData.setMin(min);
            GlobalData.verifyList[index] = verifyData;
            // Users whose ID equals data[0] are marked limited with this group's index. A group
            // whose user ID is 0 matches nobody, and flags are only set here, never cleared.
            for (UserData user : GlobalData.userListAll) {
                if (data[0] != 0 && user.getUserid() == data[0]) {
                    user.setLimited(true);
                    user.setVerifyno((byte) index);
                }
            }
            if (GlobalData.UserListStatus) {
                // Index 5 (type 0x45) is the last group: the load ends, and what 0 tells the
                // screen that users and groups are ready.
                if (index < 5) {
                    SendData(LannomexProtocolOperate.SendCommandVerifyTimeGet((byte) (index + 1)), (byte) 0x11, (byte) (0x41 + index));
                } else {
                    GlobalData.UserListStatus = false;
                    SendMessage(0, null);
                }
            }
        } else if (commandType == 0x12) {
            // 清除限时(UserFragment)和设置限时(LimitedFragment)的回复相同，当前画面只处理自己的
            if (ok) {
                SendMessage(UserFragment.MESSAGE_USER_LIMITED, null);
            }
            SendResult(ok, LimitedFragment.MESSAGE_Limited_OK);
        }
    }

    /**
     * 一条日志：[0]开门方式 [1..4]时间 [5..13]卡号或用户名；开门方式0表示没有更多日志
     */
    private void ProcessLog(byte[] data) {
        // 只保留画面要的条数(LogCount)
        if (data[0] != 0 && GlobalData.logList.size() < GlobalData.LogCount) {
            LogData logData = new LogData();
            logData.setOpentype(data[0]);
            logData.setUsername("");
            // data[0] / 0x10 uses integer division of the signed byte: 0 reads a card number and 1
            // reads a GB2312 name from data[5..13], while other results keep an empty name.
            // Example: 0x12 / 0x10 = 1 gives a name.
            if (data[0] / 0x10 == 0) {
                byte[] card = new byte[4];
                for (int i = 0; i < 4; i++) {
                    // card[0] = data[8] through card[3] = data[5], so the card number arrives low
                    // byte first.
                    card[i] = data[8 - i];
                }
                logData.setUsername(com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode.byteToString(card));
            } else if (data[0] / 0x10 == 1) {
                logData.setUsername(SecurityEncode.BytearrayToGB2312(Arrays.copyOfRange(data, 5, 14)));
            }
            logData.setOpentime(Arrays.copyOfRange(data, 1, 5));
            GlobalData.logList.add(logData);
            // The log ID is the entry's 1-based position in logList.
            logData.setLogid(GlobalData.logList.size());
            // 下一页从已读的条数开始，每页20条
            nextLogRecord = GlobalData.logList.size();
        } else if (data[0] == 0) {
            // 日志已读完，不再翻页
            nextLogRecord = GlobalData.LogCount;
        }
        // A page is reported when the lock has no more entries, on every twentieth entry, or when
        // LogCount is reached. Example: with LogCount 20, the twentieth entry sets nextLogRecord
        // to 20 and notifies the screen.
        if (data[0] == 0 || nextLogRecord % 20 == 0 || nextLogRecord >= GlobalData.LogCount) {
            SendMessage(OperateLogFragment.MESSAGE_LOG_LOADCOMP, null);
        }
    }

    /**
     * 添加卡、指纹时锁的提示：1放手指 2抬起手指 3再放一次 4指纹添加成功 6刷卡 7卡已登记 8卡添加成功 9卡登记失败
     */
    private void ProcessPrompt(byte code) {
        String[] prompts = getResources().getStringArray(R.array.main_enrol_prompts);
        // Codes outside the array, including negative ones, show an empty prompt.
        String prompt = code >= 0 && code < prompts.length ? prompts[code] : "";
        switch (code) {
            case 1:
            case 6:
                DismissMessage();
                // A new dialog replaces any open one and receives the prompt and a 15000 ms
                // timeout through its arguments.
                messageFragment = new MessageFragment();
                Bundle args = new Bundle();
                args.putString("showtitle", prompt);
                args.putLong("timeout", 15000);
                messageFragment.setArguments(args);
                messageFragment.show(getFragmentManager(), "MessageFragment");
                break;
            case 4:
                DismissMessage();
                SendMessage(UserFragment.MESSAGE_FINGER_ADD_COMPLETE, null);
                showMessage(prompt, 0);
                break;
            case 8:
                DismissMessage();
                SendMessage(UserFragment.MESSAGE_CARD_ADD, null);
                showMessage(prompt, 0);
                break;
            case 7:
            case 9:
                DismissMessage();
                showMessage(prompt, 1);
                break;
            default:
                showMessage(prompt, 0);
                break;
        }
    }

    private void DismissMessage() {
        if (messageFragment != null && messageFragment.isAdded()) {
            // dismissAllowingStateLoss avoids an IllegalStateException when a reply arrives after
            // the activity has saved its state.
            messageFragment.dismissAllowingStateLoss();
        }
        // Cleared even when the dialog was not added, so a stale reference is never dismissed
        // later.
        messageFragment = null;
    }
}
