/*
 * Shows details of the connected lock (name, address, battery, clock, firmware version and login
 * user) and lets the user start an authorization step. onAttach hands this fragment's handler to
 * the host MainActivity. onCreateView fills the fixed labels from activity state, then sends
 * battery, time and firmware-version queries through SendData; the handler fills the matching
 * labels when MESSAGE_LOCKINFO_* messages arrive. The auth button sends an auth-info query. An
 * AUTH message opens TaobaoAuthFragment, and AUTHFINISH closes it, hides the row and reports
 * success to a cloud endpoint on a background HttpThread.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lannomex.bluetooth.anlockbluenewface.netaccess.HttpPostCloud;
import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;
import com.beardedhen.androidbootstrap.BootstrapButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class LockInfoFragment extends BackHandledFragment {
    private TextView txtInfoname;
    private TextView txtInfoMac;
    private TextView txtInfoBattery;
    private TextView txtInfoTime;
    private TextView txtInfoUser;
    private TextView txtVersion;
    private TextView txtRomVersion;
    private MainActivity mActivity;
    private TableRow rowTaobao;
    private TaobaoAuthFragment taobaoAuthFragment;
    /**启动淘宝授权*/
    public static final int MESSAGE_LOCKINFO_AUTH=0x41;
    /**淘宝授权完成*/
    public static final int MESSAGE_LOCKINFO_AUTHFINISH=0x42;
    /**Rom版本*/
    public static final int MESSAGE_LOCKINFO_ROM=0x40;

    /**
     * Set by the first back press so that later presses are no longer consumed here; it is never
     * reset on this instance.
     */
    private boolean hadIntercept;
    public static final int MESSAGE_LOCKINFO_BATTERY=0x3d;
    public static final int MESSAGE_LOCKINFO_TIME=0x3e;
    public static LockInfoFragment newInstance() {
        final LockInfoFragment f = new LockInfoFragment();
        return f;
    }

    /**
     * Must run after onAttach, because it reads mActivity's name and address labels, its flags and
     * its software version.
     */
    public void InitView(View view)
    {
        txtInfoname=(TextView)view.findViewById(R.id.txtinfolockname);
        txtInfoname.setText(mActivity.txtDeviceName.getText());

        txtInfoMac=(TextView)view.findViewById(R.id.txtinfolockmac);
        txtInfoMac.setText(mActivity.txtDeviceAddress.getText());

        txtInfoBattery=(TextView)view.findViewById(R.id.txtinfobattery);
        txtInfoTime=(TextView)view.findViewById(R.id.txtinfotime);
        txtInfoUser=(TextView)view.findViewById(R.id.txtinfologinuser);
        txtVersion=(TextView)view.findViewById(R.id.txtinfoVerison);
        txtRomVersion=(TextView)view.findViewById(R.id.txtinfoRomVerison);
        rowTaobao=(TableRow)view.findViewById(R.id.rowtaobao);
        TextView txtDay=(TextView)view.findViewById(R.id.txtinfoTaobao);
        BootstrapButton btnAuth=(BootstrapButton)view.findViewById(R.id.btnTaobaoAuth);
        btnAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Colons are stripped before hex parsing, so "AA:BB" becomes "AABB" and then two
                // bytes for the auth-info frame.
                String strTemp= mActivity.mService.getDeviceMac().trim().replace(":","");
                byte[] macBytes= SecurityEncode.hexStr2ByteArr(strTemp.trim());
                byte[] sendFrame=LannomexProtocolOperate.SendCommandSearchAuthinfo(macBytes);
                mActivity.SendData(sendFrame, (byte)18,(byte)100);

            }
        });
        txtDay.setText(String.format("可使用天数:%d",mActivity.taobaoDay));
        // The row is visible only when taobaoMode is on and taobaoAuth is still false; every other
        // combination hides it.
        if(mActivity.taobaoMode)
        {
            if(!mActivity.taobaoAuth)
                rowTaobao.setVisibility(View.VISIBLE);
            else
                rowTaobao.setVisibility(View.GONE);
        }
        else
            rowTaobao.setVisibility(View.GONE);
        txtVersion.setText(getString(R.string.lockinfo_softversion)+" "+mActivity.getSoftwareVersion());

        // After trimming, the exact name "admin" gets the fixed admin label, and any other name is
        // appended to the user label; GlobalData.loginuser must be non-null.
        if(GlobalData.loginuser.trim().equals("admin"))
        {
            txtInfoUser.setText(R.string.lockinfo_loginadmin);
        }
        else
        {
            txtInfoUser.setText(mActivity.getString(R.string.lockinfo_loginuser)+GlobalData.loginuser.trim());
        }
    }

    @Override

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override

    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The host must be a MainActivity, or the cast throws ClassCastException; setHandler gives
        // the activity the handler below, which reacts only to the MESSAGE_LOCKINFO_* codes.
        mActivity = (MainActivity) activity;
        mActivity.setHandler(handler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_lockinfo, container, false);
        // The view is set up before the queries go out, so the labels that the replies fill
        // already exist.
        InitView(view);
        byte[] sendFrame= LannomexProtocolOperate.SendCommandSearchLockBattery();
        mActivity.SendData(sendFrame, (byte)17, (byte)3);
        sendFrame= LannomexProtocolOperate.SendCommandSearchLockTime();
        mActivity.SendData(sendFrame,(byte)17, (byte)1);
        //获得Rom版本
        byte[] sendFrameRomVer=LannomexProtocolOperate.SendCommandGetRomVersion();
        mActivity.SendData(sendFrameRomVer,(byte)17, (byte)81);
        return view;
    }
    @Override
    protected boolean onBackPressed() {
        // Returns true (consumed) and pops the back stack only on the first press; after that it
        // returns false.
        boolean result=!hadIntercept;
        if(!hadIntercept)
        {
            getActivity().getFragmentManager().popBackStack();

            hadIntercept=true;
        }
        return result;
    }

    Handler handler=new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if(msg.what==MESSAGE_LOCKINFO_BATTERY) {
                try {
                    // The battery byte is in tenths, so 52 shows "5.2" with the middle icon; below
                    // 50 gets the low icon and 55 or more gets the full one. Java bytes are
                    // signed, so raw values of 128 and above read as negative and fall into the
                    // low band.
                    byte temp = msg.getData().getByte("battery");
                    float batteryfloat = (float) temp / 10;

                    if (temp < 50) {
                        Drawable drawable = getResources().getDrawable(R.drawable.battery164);
                        // setCompoundDrawables draws nothing unless bounds are set, hence
                        // setBounds on each icon.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        txtInfoBattery.setCompoundDrawables(drawable, null, null, null);
                    }
                    if (temp >= 50 && temp < 55) {
                        Drawable drawable = getResources().getDrawable(R.drawable.battery264);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        txtInfoBattery.setCompoundDrawables(drawable, null, null, null);
                    }


                    if (temp >= 55) {
                        Drawable drawable = getResources().getDrawable(R.drawable.battery364);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        txtInfoBattery.setCompoundDrawables(drawable, null, null, null);
                    }

                    txtInfoBattery.setText(mActivity.getString(R.string.lockinfo_battery) + String.valueOf(batteryfloat));

                } catch (Exception ex) {

                }
            }
            if(msg.what==MESSAGE_LOCKINFO_TIME) {
                try
                {
                    // The first four bytes are reversed, so {a,b,c,d} becomes {d,c,b,a}, before
                    // byteToInt2. callSumTime turns the widened value into the millisecond count
                    // that Date takes. A null or short array throws here and is swallowed, which
                    // leaves the label unchanged.
                    byte[] locktime=msg.getData().getByteArray("locktime");
                    byte[] locktimebyte=new byte[4];
                    for (int i=0;i<4;i++)
                    {
                        locktimebyte[i]=locktime[3-i];
                    }
                    int tempint=SecurityEncode.byteToInt2(locktimebyte);
                    long templong=tempint;
                    long timemilsec= LannomexProtocolOperate.callSumTime(templong);
                    Date lockDate=new Date(timemilsec);
                    txtInfoTime.setText(mActivity.getString(R.string.lockinfo_locktime)+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lockDate));
                }
                catch (Exception ex)
                {

                }
            }

            if(msg.what==MESSAGE_LOCKINFO_ROM) {
                // This branch has no try, so a missing "romver" entry throws on trim.
                String romver=msg.getData().getString("romver");
                txtRomVersion.setText(mActivity.getString(R.string.lockinfo_romversion)+romver.trim());
            }

            if(msg.what==MESSAGE_LOCKINFO_AUTH) {
                // The device id is stored on the activity before the dialog is shown; the instance
                // is kept in taobaoAuthFragment so AUTHFINISH can dismiss it.
                long uid = msg.getData().getLong("deviceid");
                mActivity.taobaoDeviceId=uid;
                taobaoAuthFragment=new TaobaoAuthFragment();
                taobaoAuthFragment.show(mActivity.getSupportFragmentManager(), "taobaoAuthFragment");
            }
            if(msg.what==MESSAGE_LOCKINFO_AUTHFINISH) {

                // Depends on an earlier AUTH message on this instance; without one,
                // taobaoAuthFragment is null and dismiss throws.
                mActivity.taobaoAuth = true;
                taobaoAuthFragment.dismiss();
                rowTaobao.setVisibility(View.GONE);
                mActivity.showMessage("系统解锁成功", Toast.LENGTH_SHORT);
                //向服务器发送数据，通知解锁成功
                ResponseHomeLockOk(mActivity.mService.getDeviceMac(), "OK", "anlockcommnointerface");
            }
        }
    };

    /**
     * Receives the what 1001 and what 9 messages that HttpThread posts.
     */
    Handler handlergz = new Handler() {
        public void handleMessage(Message m) {
            switch (m.what) {

            }
        }
    };

    /**
     * Runs a single HTTP post off the UI thread and posts the outcome to the handler passed to its
     * constructor.
     */
    public class HttpThread extends Thread {

        private Handler handle = null;
        String url = null;
        String nameSpace = null;
        String methodName = null;
        HashMap<String, String> params = null;


        public HttpThread(Handler hander)  {
            this.handle = hander;
        }
        /**
         * Stores the request and then starts the thread; a Thread can be started only once, so
         * each request needs a new HttpThread, as ResponseHomeLockOk does.
         */
        public void doStart(String url,
                            String nameSpace, String methodName, HashMap<String, String> params) {
            this.url = url;
            this.nameSpace = nameSpace;
            this.methodName = methodName;
            this.params = params;
            this.start();
        }

        public void run() {
            super.run();
            try {

                // Only the HomeLockOk method posts; the response text goes under "data" with what
                // 1001.
                if(methodName=="HomeLockOk")
                {
                    String result=  HttpPostCloud.doPostHttpClient(this.url, this.methodName, this.params,null);
                    Message message =  handle.obtainMessage();
                    Bundle b = new Bundle();
                    message.what = 1001;
                    b.putString("data",result);
                    message.setData(b);
                    handle.sendMessage(message);
                }

            } catch (Exception ex) {
                // Any failure is reported as what 9, with the exception message under "error".
                Message message =  handle.obtainMessage();
                Bundle b = new Bundle();
                message.what =9;
                b.putString("error",ex.getMessage());
                message.setData(b);
                handle.sendMessage(message);
            }

        }

    }
    /**
     * 联网锁返回通知信息
     */
    public void ResponseHomeLockOk(String macaddr,String strresult,String verifykey) {
        HttpThread thread = new HttpThread(handlergz);
        HashMap<String, String> params=new HashMap<String, String>();
        try {
            // Each value is turned into bytes and decoded back as UTF-8; if one of these throws,
            // the later keys are missing, but the request is still sent.
            params.put("macaddr", new String(macaddr.getBytes(), "UTF-8"));
            params.put("strresult",new String(strresult.getBytes(), "UTF-8"));
            params.put("verifykey",new String(verifykey.getBytes(), "UTF-8"));

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        //云服务地址：设置CLOUDSERVER，默认为给定地址
        String url = mActivity.getSharedPreferences("ANLOCKSHARE", Context.MODE_PRIVATE).getString("CLOUDSERVER", "https://cloud.vendor.example/api/bcmcommon/");
        String nameSpace = "http://vendor.example/";
        String methodName="HomeLockOk";

        // Returns at once; the post and its reply happen on the new thread.
        thread.doStart(url, nameSpace, methodName, params);
    }

}
