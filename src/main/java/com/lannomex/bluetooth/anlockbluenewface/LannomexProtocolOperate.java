/*
 * Builds command frames for the lock, with one static method per command. Each method constructs a
 * LannomexProtocol from three byte arguments, writes its parameters into that object's frameData
 * array at fixed offsets, and returns what ToTargetDevice produces. No state is shared between
 * calls, so they can be made in any order. Any exception thrown inside a method's try block is
 * logged under TAG and becomes a null return; this covers an unsupported charset, a null argument,
 * or an array copy that runs past either buffer, so callers must check for null before sending.
 * Two helpers convert between Date values and seconds counted from a fixed calendar epoch.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.util.Log;

import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;
import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocol;

import java.util.Calendar;
import java.util.Date;

//////////////////////////////////////////////////////////////////////////////////////////////
///
/// \brief Anlock解析和获取/发送命令
///
/// \par [功能说明]
///      主要进行对接收的数据进行解析、组合要发送命令，和通过bluetooth发送。
///
//////////////////////////////////////////////////////////////////////////////////////////////
public class LannomexProtocolOperate {
    /**
     * Controller 调试 Tag名称
     */
    private static final String TAG = MainActivity.class.getSimpleName();




    /**
     * 获取锁ROM版本命令
     *
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandGetRomVersion() {
        // Stays null unless ToTargetDevice completes; every builder below uses the same pattern,
        // so a failure anywhere in the try block reaches the caller as a null frame.
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)1,(byte)0x51,(byte)1);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }

    /**
     * 查询锁电量
     *
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandSearchLockBattery() {
        // Parameterless queries like this one write nothing into frameData; only the three
        // constructor arguments tell the frames apart.
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)1,(byte)0x03,(byte)2);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }

    /**
     * 读锁时间
     *
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandSearchLockTime() {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)1,(byte)0x01,(byte)4);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }


    /**
     * 设置管理密码
     *
     * @param pass :管理密码
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandAdminPassSetting(byte adminid,String pass) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            byte[] md5codebyte=SecurityEncode.GetMD5CodeForByte(pass);
            LannomexProtocol sendData= new LannomexProtocol((byte)2,(byte)0x60,(byte)0x60);
            // Layout: index 0 holds the admin id, index 1 is left as constructed, and indexes 2 to
            // 13 receive the first 12 bytes of the digest of pass; the rest of the digest is not
            // sent.
            sendData.frameData[0]=adminid;
            System.arraycopy(md5codebyte, 0, sendData.frameData, 2, 12);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }

    /**
     * 切换管理员
     *
     * @param pass :管理密码
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandChangAdmin(String pass) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            byte[] md5codebyte=SecurityEncode.GetMD5CodeForByte(pass);
            LannomexProtocol sendData= new LannomexProtocol((byte)2,(byte)0x60,(byte)0x60);
            // Unlike the admin-password and login frames, the digest starts at index 0 and 14 of
            // its bytes are copied, with no id byte in front.
            System.arraycopy(md5codebyte, 0, sendData.frameData, 0, 14);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }

    /**
     * 取锁验证信息
     *
     * @param macbyte ：MAC地址
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandSearchAuthinfo( byte[] macbyte) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)2,(byte)0x64,(byte)0x60);
            // macbyte must hold at least 6 bytes, or arraycopy throws and null is returned; any
            // bytes beyond the sixth are ignored.
            System.arraycopy(macbyte, 0, sendData.frameData, 0, 6);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;

    }

    /**
     * 发送淘宝加密数据包1
     *
     * @param asebyte : AES加密的数据信息
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandAuthTaobaoOne( byte[] asebyte) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)2,(byte)0x65,(byte)0x65);
            // Sends bytes 0 to 7 of asebyte. The next method sends bytes 8 to 15, so together they
            // split a 16-byte buffer across two frames with different constructor arguments.
            System.arraycopy(asebyte, 0, sendData.frameData, 0, 8);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;

    }

    /**
     * 发送淘宝加密数据包2
     *
     * @param asebyte : AES加密的数据信息
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandAuthTaobaoTwo( byte[] asebyte) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)2,(byte)0x66,(byte)0x66);
            // Reading from source offset 8 means asebyte must be at least 16 bytes long, or this
            // frame comes back null.
            System.arraycopy(asebyte, 8, sendData.frameData, 0, 8);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;

    }


    /**
     * 恢复出厂设置
     *
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandFactorySetting() {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)5,(byte)0x30,(byte)0x05);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex) {
        Log.e(TAG, ex.getMessage());
    }

        return sendbytes;
    }

    /**
     * 登陆
     *
     * @param pass :密码
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandLogin(byte userid,String pass) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            byte[] md5codebyte=SecurityEncode.GetMD5CodeForByte(pass);
            LannomexProtocol sendData= new LannomexProtocol((byte)9,(byte)0x60,(byte)0x60);
            // Uses the same layout as SendCommandAdminPassSetting (id at index 0, 12 digest bytes
            // from index 2) and differs only in the first constructor argument, 9 instead of 2.
            sendData.frameData[0]=userid;
            System.arraycopy(md5codebyte, 0, sendData.frameData, 2, 12);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;

    }

    /**
     * 查询用户名
     *
     * @param username :用户名
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandSearchName(String username) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            byte[] userNamebyte=username.trim().getBytes("GB2312");
            LannomexProtocol sendData= new LannomexProtocol((byte)1,(byte)0x10,(byte)1);
            // The name is trimmed and encoded as GB2312, so each Chinese character takes two
            // bytes. Index 0 is zeroed and the name starts at index 1; a name longer than the room
            // left in frameData throws and yields null.
            sendData.frameData[0]=0x00;
            System.arraycopy(userNamebyte, 0, sendData.frameData, 1, userNamebyte.length);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;

    }


    //用户管理


    /**
     * 锁用户
     *
     * @param userId :用户Id
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandLockUser(byte userId) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)7,(byte)0x10,(byte)1);
            // Lock, unlock and delete share one layout with just the user id at index 0, and
            // differ only in the first constructor argument: 7, 8 and 5.
            sendData.frameData[0]=userId;
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }

    /**
     * 解锁用户
     *
     * @param userId :用户Id
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandUnLockUser(byte userId) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)8,(byte)0x10,(byte)1);
            sendData.frameData[0]=userId;
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;

    }


    /**
     * 删除用户
     *
     * @param userId :用户Id
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandDelUser(byte userId) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)5,(byte)0x10,(byte)1);
            sendData.frameData[0]=userId;
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }




    /**
     * 修改用户名
     *
     * @param userId :用户ID
     * @param userName :要修改的用户名
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandChangeUserName(byte userId,String userName) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            byte[] userNamebyte=userName.getBytes("GB2312");
            LannomexProtocol sendData= new LannomexProtocol((byte)2,(byte)0x11,(byte)9);
            sendData.frameData[0]=userId;
            // Unlike SendCommandSearchName, the name is not trimmed, so leading and trailing
            // spaces are encoded and sent; the id sits at index 0 and the name follows from index
            // 1.
            System.arraycopy(userNamebyte, 0, sendData.frameData, 1, userNamebyte.length);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;

    }


    /**
     * 添加用户
     *
     * @param userName :用户名
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandAddUser(String userName) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            byte[] userNamebyte=userName.getBytes("GB2312");
            LannomexProtocol sendData= new LannomexProtocol((byte)4,(byte)0x11,(byte)0x11);
            // The name is copied from index 1 and no value is written to index 0 here.
            System.arraycopy(userNamebyte, 0, sendData.frameData, 1, userNamebyte.length);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }


    /**
     * 开门卡添加命令
     *
     * @param userId :用户Id
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandOpenCardAdd(byte userId) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)4,(byte)0x20,(byte)5);
            // Card add and delete carry only the user id at index 0 and differ in the first
            // constructor argument, 4 versus 5; the fingerprint pair below follows the same
            // pattern with a different second argument.
            sendData.frameData[0]=userId;
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }



    /**
     * 开门卡删除命令
     *
     * @param userId :用户Id
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandOpenCardDel(byte userId) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)5,(byte)0x20,(byte)5);
            sendData.frameData[0]=userId;
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }




    /**
     * 指纹添加
     *
     * @param userId :用户Id
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandFingerAdd(byte userId) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)4,(byte)0x21,(byte)1);
            sendData.frameData[0]=userId;
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }


    /**
     * 指纹删除命令
     *
     * @param userId :用户Id
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandFingerDel(byte userId) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)5,(byte)0x21,(byte)1);
            sendData.frameData[0]=userId;
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }

    /**
     * 设置开门密码
     *
     * @param passNo :密码Id
     * @param strPass :密码
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandOpenPassSet(byte passNo,String strPass) {
        // Runs outside the try block, so a null strPass throws NullPointerException to the caller
        // instead of returning null. The string is reversed before encoding, so "1234" is sent as
        // the default-charset bytes of "4321".
        String strPassreal=new StringBuffer(strPass).reverse().toString();
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)2,passNo,(byte)8);
            //获取发送数据
            byte[] passbyte=strPassreal.trim().getBytes();
            // The whole encoded password is copied from index 0, so one longer than frameData
            // throws and yields null.
            System.arraycopy(passbyte, 0, sendData.frameData, 0, passbyte.length);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }

    /**
     * 查询时间段设置
     *
     *  @param verifyNO : 验证序号(0-4)
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandVerifyTimeGet(byte verifyNO) {
        // The second constructor argument is the slot number offset by 0x40, so verifyNO 2 gives
        // 0x42; the int sum is narrowed back to a byte.
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)1,(byte)(verifyNO+0x40),(byte)(0x0e));
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;

    }

    /**
     * 设置时间段命令
     *
     * @param verifyNo : 验证序号(0-4)
     * @param userId : 用户ID
     * @param week : 星期
     * @param stime : 开始时间数组(6字节)
     * @param etime : 结束时间数组(6字节)
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandVerifyTimeSet(byte verifyNo,byte userId,byte week,byte[] stime,byte[] etime) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)2,verifyNo,(byte)(0x0e));
            // Layout: index 0 is the user id and index 1 the week byte. The six start and six end
            // bytes then alternate, with start k at 2+2k and end k at 3+2k, up to index 13. stime
            // and etime each need at least 6 elements or null is returned. verifyNo is passed as
            // given, without the 0x40 offset that SendCommandVerifyTimeGet adds, so the caller
            // supplies the exact byte.
            sendData.frameData[0]=userId;
            sendData.frameData[1]=week;

            sendData.frameData[2]=stime[0];
            sendData.frameData[3]=etime[0];

            sendData.frameData[4]=stime[1];
            sendData.frameData[5]=etime[1];

            sendData.frameData[6]=stime[2];
            sendData.frameData[7]=etime[2];

            sendData.frameData[8]=stime[3];
            sendData.frameData[9]=etime[3];

            sendData.frameData[10]=stime[4];
            sendData.frameData[11]=etime[4];

            sendData.frameData[12]=stime[5];
            sendData.frameData[13]=etime[5];
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }


    /**
     * 设置开门密码
     *
     * @param passNo ：密码编号
     * @param password : 密码(8位)
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandOpenPassSeting(byte passNo,String password) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            byte[] passwordbyte=password.getBytes();
            // Exactly 8 bytes are copied whatever the password length. A password shorter than 8
            // bytes makes arraycopy throw, giving null, and bytes past the eighth are dropped.
            // Unlike SendCommandOpenPassSet, the text is neither reversed nor trimmed.
            LannomexProtocol sendData= new LannomexProtocol((byte)2,passNo,(byte)8);
            //获取发送数据
            System.arraycopy(passwordbyte, 0, sendData.frameData, 0, 8);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }


    /**
     * 日志搜索命令
     * @param record :日志序号
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandOpenLogSearch(int record) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)1,(byte)0x30,(byte)5);
            // Only two of the four elements returned by int2Byte are sent, element 3 into
            // frameData[0] and element 2 into frameData[1]; the other two are discarded.
            byte[] recordbyte=SecurityEncode.int2Byte(record);
            sendData.frameData[0]= recordbyte[3];
            sendData.frameData[1]= recordbyte[2];
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }


    /**
     * 用户数量读取命令
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandUserCount() {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)1,(byte)0x04,(byte)1);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }


    /**
     * 查询用户权限命令
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandUserForId(byte id) {
        byte sendid=((byte)(id&0xff));
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)1,(byte)0x12,(byte)0x0c);
            sendData.frameData[0]=sendid;
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }

    /**
     * 开门命令
     * @return :返回命令byte数组
     */
    public static byte[] SendCommandOpenDoor() {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)0x06,(byte)0x00,(byte)0x00);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }


    /**
     * The name is trimmed and its default-charset bytes are copied whole from index 0, unlike the
     * user-name frames, which use GB2312 and start at index 1; an overlong name yields null.
     */
    public static byte[] SendCommandDoorName(String newname) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            byte[] namebytes=newname.trim().getBytes();
            LannomexProtocol sendData= new LannomexProtocol((byte)2,(byte)0x02,(byte)8);
            System.arraycopy(namebytes,0,sendData.frameData,0,namebytes.length);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }

    /**
     * The second constructor argument is index offset by 0x22, so index 1 gives 0x23.
     */
    public static byte[] SendCommandGetPassGroup( byte index) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)1,(byte)(index+0x22),(byte)0x08);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }

    public static byte[] SendCommandBreak() {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)10,(byte)0x21,(byte)8);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }


    /**
     * Shares the second and third constructor arguments with SendCommandSearchBroadType and
     * differs in the first (2 here, 1 there); only this frame carries btype, at index 0.
     */
    public static byte[] SendCommandSetBroadType(byte btype) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)2,(byte)0x0d,(byte)1);
            //获取发送数据
            sendData.frameData[0]=btype;
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }

    public static byte[] SendCommandSearchBroadType() {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            LannomexProtocol sendData= new LannomexProtocol((byte)1,(byte)0x0d,(byte)1);
            //获取发送数据
            sendbytes=sendData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }


    /**
     * Encodes dt as whole seconds since the fixed epoch built below; a dt before the epoch is sent
     * as 0 because calLastedTime clamps it.
     */
    public static byte[] SendCommandTime( Date dt) {
        byte[] sendbytes=null;
        try
        {
            //设置帧数据
            Calendar cal = Calendar.getInstance();
            cal.set(2015,0,1,0,0,0);
            // Calendar.getInstance starts from the current instant in the default time zone, and
            // set() leaves milliseconds untouched, so they must be zeroed here or the epoch would
            // carry the current millisecond.
            cal.set(Calendar.MILLISECOND, 0);
            Date startDate =  cal.getTime();
            LannomexProtocol lannomexData = new LannomexProtocol((byte)3,(byte)1,(byte)4);
            byte[] datatime=SecurityEncode.long2Byte(calLastedTime(startDate, dt));

            for (int i = 0; i < 4; i++) {
                // frameData[0..3] receive datatime[7], [6], [5] and [4], the last four elements of
                // the long2Byte result in reverse order.
                lannomexData.frameData[i] = datatime[7 - i];
            }

            //获取发送数据
            sendbytes=lannomexData.ToTargetDevice();

        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return sendbytes;
    }


    //结束时间 减去 开始时间 = 新时间 的相差秒数.
    public static long calLastedTime( Date startDate,Date endDate) {


        // A null date throws here and is not caught in this method. Integer division truncates, so
        // a 90,500 ms gap gives 90 seconds; an end before the start returns 0 instead of a
        // negative count.
        long endTime = endDate.getTime(); // 结束时间毫秒数
        long startTime = startDate.getTime();// 开始时间毫秒数.
        if(endTime<startTime) return 0;
        return ((endTime-startTime)/1000);
    }

    //以15年1月1日为基点，的相差秒数.
    public static long callSumTime(long para) {
        // Inverse of calLastedTime: turns a seconds count back into epoch milliseconds, so para 60
        // gives the epoch instant plus 60,000 ms. The epoch is rebuilt the same way as in
        // SendCommandTime, including the default time zone, so the two must change together for
        // values to round-trip. Because para is a long, 1000*para is computed in long arithmetic.
        Calendar cal = Calendar.getInstance();
        cal.set(2015,0,1,0,0,0);
        cal.set(Calendar.MILLISECOND, 0);
        Date startDate =  cal.getTime();
        long startTime = startDate.getTime();
        long sumTime= 1000*para+startTime;
        return sumTime;
    }

}
