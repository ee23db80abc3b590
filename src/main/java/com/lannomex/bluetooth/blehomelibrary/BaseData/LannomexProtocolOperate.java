/*
 * Each factory chooses a command byte, a data-use byte and a length mark, then fills
 * LannomexProtocol.frameData. Command 1 is used on every read here; writes use 2, except that 3
 * sets the clock, 4 adds and 5 deletes. A read and its matching setting usually share the use byte
 * and the mark. Multi-byte numbers go in either byte by byte, low byte first, or through
 * SecurityEncode.int2Byte(palm_swap32(...)). Dates become seconds since 2015-01-01 local time
 * through TimeBytes. Byte fields copied without Math.min throw ArrayIndexOutOfBoundsException when
 * they overrun the 14 data bytes; those copied with Math.min are cut short instead.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import com.lannomex.bluetooth.blehomelibrary.romupdate.RomUpdateProtocol;

import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;

//////////////////////////////////////////////////////////////////////////////////////////////
///
/// \brief 组合要发送的命令帧
///
/// \par [功能说明]
///      返回LannomexProtocol, 由调用者按设备类型编码(ToTargetHomeDevice/ToTargetDevice);
///      直接写出的命令(刷卡、指纹添加、校时)返回已编码的帧(家用锁的为家用帧)。
///      设备应答的命令为请求命令+0x10, 数据用途相同。
///
//////////////////////////////////////////////////////////////////////////////////////////////
public class LannomexProtocolOperate {

    /**
     * 查询用户信息
     *
     * @param id :用户Id
     */
    public static LannomexProtocol SendCommandUserForId(byte id) {
        // The user Id goes in frameData[0], and the other 13 data bytes stay zero.
        LannomexProtocol sendData = new LannomexProtocol((byte) 1, (byte) 0x12, (byte) 0x0c);
        sendData.frameData[0] = id;
        return sendData;
    }

    /**
     * 登陆
     *
     * @param userid :用户Id, 管理员为0xFA
     * @param pass :密码
     */
    public static LannomexProtocol SendCommandLogin(byte userid, String pass) {
        // frameData[1] stays 0 between the Id and the first 12 bytes of GetMD5CodeForByte's result
        // in [2..13], so that result must hold at least 12 bytes.
        LannomexProtocol sendData = new LannomexProtocol((byte) 9, (byte) 0x60, (byte) 0x60);
        sendData.frameData[0] = userid;
        System.arraycopy(SecurityEncode.GetMD5CodeForByte(pass), 0, sendData.frameData, 2, 12);
        return sendData;
    }

    /**
     * 查询用户名
     *
     * @param username :用户名
     */
    public static LannomexProtocol SendCommandSearchName(String username) {
        // SendCommandDelUser uses this same use 0x10 and mark 1 with command 5.
        LannomexProtocol sendData = new LannomexProtocol((byte) 1, (byte) 0x10, (byte) 1);
        // The trimmed name starts at frameData[1] and leaves [0] as 0. More than 13 GB2312 bytes
        // makes arraycopy throw: seven Chinese characters are already 14.
        byte[] namebyte = username.trim().getBytes(Charset.forName("GB2312"));
        System.arraycopy(namebyte, 0, sendData.frameData, 1, namebyte.length);
        return sendData;
    }

    /**
     * 开门命令
     */
    public static LannomexProtocol SendCommandOpenDoor() {
        // Every data byte stays zero; SendCommandOpenDoorForUser adds a name to this same frame.
        return new LannomexProtocol((byte) 0x06, (byte) 0x00, (byte) 0x00);
    }

    /**
     * 读开门密码
     *
     * @param index :密码序号(0-9)
     */
    public static LannomexProtocol SendCommandHomeGetPassGroup(byte index) {
        // Index 0 to 9 maps to use 0x22 to 0x2B; for example, 3 gives 0x25.
        // SendCommandHomeOpenPassSet writes the same use bytes with the same mark 8.
        return new LannomexProtocol((byte) 1, (byte) (index + 0x22), (byte) 8);
    }

    /**
     * 设置开门密码, 密码倒序存放
     *
     * @param pwdpos :密码序号(0-9)
     * @param pwd :密码(最多8位)
     */
    public static LannomexProtocol SendCommandHomeOpenPassSet(byte pwdpos, String pwd) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 2, (byte) (pwdpos + 0x22), (byte) 8);
        // Reversal example: "1234" becomes the bytes '4','3','2','1' in [0..3]. getBytes uses the
        // default charset, and more than 14 bytes throws.
        byte[] pwdbyte = new StringBuffer(pwd.trim()).reverse().toString().getBytes();
        System.arraycopy(pwdbyte, 0, sendData.frameData, 0, pwdbyte.length);
        return sendData;
    }

    /**
     * 读锁时间
     */
    public static LannomexProtocol SendCommandSearchLockTime() {
        // Read side of SendCommandHomeTime and SendCommandTime, which write use 1 with mark 4
        // under command 3.
        return new LannomexProtocol((byte) 1, (byte) 0x01, (byte) 4);
    }

    /**
     * 查询锁电量
     */
    public static LannomexProtocol SendCommandSearchLockBattery() {
        return new LannomexProtocol((byte) 1, (byte) 0x03, (byte) 2);
    }

    /**
     * 获取锁ROM版本
     */
    public static LannomexProtocol SendCommandGetRomVersion() {
        return new LannomexProtocol((byte) 1, (byte) 0x51, (byte) 1);
    }

    /**
     * 用户数量读取
     */
    public static LannomexProtocol SendCommandUserCount() {
        return new LannomexProtocol((byte) 1, (byte) 0x04, (byte) 1);
    }

    /**
     * 查询限时设置
     *
     * @param dataType :限时组(0x40-0x45)
     */
    public static LannomexProtocol SendCommandHomeVerifyTimeGet(byte dataType) {
        // Unlike the Date overload of SendCommandHomeVerifyTimeSet, this takes the full use byte
        // 0x40-0x45, not 0-5.
        return new LannomexProtocol((byte) 1, dataType, (byte) 0x0e);
    }

    /**
     * 添加用户
     *
     * @param userName :用户名
     */
    public static LannomexProtocol SendCommandAddUser(String userName) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 4, (byte) 0x11, (byte) 0x11);
        // Unlike SendCommandSearchName, the name is not trimmed. It starts at frameData[1], and
        // more than 13 bytes throws.
        byte[] namebyte = userName.getBytes(Charset.forName("GB2312"));
        System.arraycopy(namebyte, 0, sendData.frameData, 1, namebyte.length);
        return sendData;
    }

    /**
     * 设置用户密码
     *
     * @param userid :用户Id, 管理员为0xFA
     * @param pass :密码
     */
    public static LannomexProtocol SendCommandAdminPassSetting(byte userid, String pass) {
        // Same layout as SendCommandLogin; only command 2 differs.
        LannomexProtocol sendData = new LannomexProtocol((byte) 2, (byte) 0x60, (byte) 0x60);
        sendData.frameData[0] = userid;
        System.arraycopy(SecurityEncode.GetMD5CodeForByte(pass), 0, sendData.frameData, 2, 12);
        return sendData;
    }

    /**
     * 设置起止日期限时
     *
     * @param limitno :限时组(0-5)
     * @param userid :用户Id
     * @param start :开始时间
     * @param end :结束时间
     */
    public static LannomexProtocol SendCommandHomeVerifyTimeSet(byte limitno, byte userid, Date start, Date end) {
        // limitno 0-5 becomes use 0x40-0x45; for example, limitno 2 gives 0x42.
        LannomexProtocol sendData = new LannomexProtocol((byte) 2, (byte) (limitno + 0x40), (byte) 0x0e);
        sendData.frameData[0] = userid;
        // [1] is fixed at 0x80, the byte that the weekly overload fills with week bits.
        sendData.frameData[1] = (byte) 0x80;
        // Start seconds go to [2..5] and end seconds to [6..9], and the last four data bytes stay
        // zero.
        System.arraycopy(TimeBytes(start), 0, sendData.frameData, 2, 4);
        System.arraycopy(TimeBytes(end), 0, sendData.frameData, 6, 4);
        return sendData;
    }

    /**
     * 设置每周时间段限时
     *
     * @param dataType :限时组(0x40-0x45)
     * @param userid :用户Id
     * @param week :星期(bit0为星期天)
     * @param hour :6个时, 依次为3段的开始和结束
     * @param min :6个分
     */
    public static LannomexProtocol SendCommandHomeVerifyTimeSet(byte dataType, byte userid, byte week, byte[] hour, byte[] min) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 2, dataType, (byte) 0x0e);
        sendData.frameData[0] = userid;
        sendData.frameData[1] = week;
        // Step i fills [2+2i] with the hour and [3+2i] with the minute: i=0 fills [2],[3] and i=5
        // fills [12],[13], which uses all 14 bytes. hour and min each need 6 entries.
        for (int i = 0; i < 6; i++) {
            sendData.frameData[2 + 2 * i] = hour[i];
            sendData.frameData[3 + 2 * i] = min[i];
        }
        return sendData;
    }

    /**
     * 开门卡添加(直接写出)
     *
     * @param userid :用户Id
     */
    public static byte[] SendCommandHomeOpenCardAdd(byte userid) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 4, (byte) 0x20, (byte) 5);
        sendData.frameData[0] = userid;
        // Returns bytes already in the home encoding, so the caller writes them as they are.
        return sendData.ToTargetHomeDevice();
    }

    /**
     * 删除用户
     *
     * @param userid :用户Id
     */
    public static LannomexProtocol SendCommandDelUser(byte userid) {
        // Shares use 0x10 and mark 1 with SendCommandSearchName; command 5 makes it a delete.
        LannomexProtocol sendData = new LannomexProtocol((byte) 5, (byte) 0x10, (byte) 1);
        sendData.frameData[0] = userid;
        return sendData;
    }

    /**
     * 开门卡删除
     *
     * @param userid :用户Id
     */
    public static LannomexProtocol SendCommandOpenCardDel(byte userid) {
        // Delete twin of both card-add frames: use 0x20 and mark 5, with command 5.
        LannomexProtocol sendData = new LannomexProtocol((byte) 5, (byte) 0x20, (byte) 5);
        sendData.frameData[0] = userid;
        return sendData;
    }

    /**
     * 校时(直接写出)
     *
     * @param dt :锁时间
     */
    public static byte[] SendCommandHomeTime(Date dt) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 3, (byte) 1, (byte) 4);
        // The four time bytes fill [0..3]; SendCommandTime builds the same frame for the non-home
        // encoding.
        System.arraycopy(TimeBytes(dt), 0, sendData.frameData, 0, 4);
        return sendData.ToTargetHomeDevice();
    }

    /**
     * 指纹添加(直接写出)
     *
     * @param userid :用户Id
     */
    public static byte[] SendCommandFingerAdd(byte userid) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 4, (byte) 0x21, (byte) 1);
        sendData.frameData[0] = userid;
        return sendData.ToTargetHomeDevice();
    }

    /**
     * 指纹删除
     *
     * @param userid :用户Id
     */
    public static LannomexProtocol SendCommandFingerDel(byte userid) {
        // Uses SendCommandFingerAdd's use 0x21 and mark 1 with command 5.
        LannomexProtocol sendData = new LannomexProtocol((byte) 5, (byte) 0x21, (byte) 1);
        sendData.frameData[0] = userid;
        return sendData;
    }

    /**
     * 恢复出厂设置
     */
    public static LannomexProtocol HomeSendCommandFactoryInit() {
        // Use 0x30 is also the log-reading use of SendCommandOpenLogSearch; command 5 and mark 5
        // set this frame apart.
        return new LannomexProtocol((byte) 5, (byte) 0x30, (byte) 0x05);
    }

    /**
     * 灯: 设置设备ID
     */
    public static LannomexProtocol LampSendCommandSetDeviceId(byte[] deviceid) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 2, (byte) 0x64, (byte) 0x0e);
        // An Id longer than 14 bytes throws, and a shorter one leaves the tail zero.
        System.arraycopy(deviceid, 0, sendData.frameData, 0, deviceid.length);
        return sendData;
    }

    /**
     * 灯: 读设备ID
     */
    public static LannomexProtocol LampSendCommandGetDeviceId() {
        return new LannomexProtocol((byte) 1, (byte) 0x64, (byte) 0x0e);
    }

    /**
     * 灯: 以设备ID取认证码
     */
    public static LannomexProtocol LampSendCommandGetKey(byte[] deviceid) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 1, (byte) 0x65, (byte) 8);
        // Mark 8 here, while the Id set and get frames use 0x0e. The Id is copied whole, so it
        // must fit in 14 bytes.
        System.arraycopy(deviceid, 0, sendData.frameData, 0, deviceid.length);
        return sendData;
    }

    /**
     * 灯: 登录数据前8字节
     */
    public static LannomexProtocol LampSendCommandLogin1(byte[] login) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 9, (byte) 0x65, (byte) 0x65);
        // Copies login[0..7], so login needs at least 8 bytes.
        System.arraycopy(login, 0, sendData.frameData, 0, 8);
        return sendData;
    }

    /**
     * 灯: 登录数据后8字节
     */
    public static LannomexProtocol LampSendCommandLogin2(byte[] login) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 9, (byte) 0x66, (byte) 0x66);
        // This also copies from login[0], so the caller passes the second half as its own array,
        // or an array whose first 8 bytes are that half.
        System.arraycopy(login, 0, sendData.frameData, 0, 8);
        return sendData;
    }

    /**
     * 灯: 读开关状态
     */
    public static LannomexProtocol LampSendCommandGetState() {
        return new LannomexProtocol((byte) 1, (byte) 0x31, (byte) 2);
    }

    /**
     * 灯: 设置开关状态
     *
     * @param channel :通道
     * @param onOrOff :1开 0关
     */
    public static LannomexProtocol LampSendCommandSetState(byte channel, byte onOrOff) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 2, (byte) 0x31, (byte) 2);
        // Channel in [0] and 1 or 0 in [1]; LampSendCommandGetState reads with the same use 0x31
        // and mark 2.
        sendData.frameData[0] = channel;
        sendData.frameData[1] = onOrOff;
        return sendData;
    }

    /**
     * 灯: 断开蓝牙连接
     */
    public static LannomexProtocol LampSendCommandDisconnect() {
        // Use 0x21 is shared with the finger frames; command 10 tells this one apart.
        return new LannomexProtocol((byte) 10, (byte) 0x21, (byte) 8);
    }

    //以15年1月1日为基点，的相差秒数.
    public static long callSumTime(long para) {
        // Calendar.getInstance uses the default time zone, so the base is midnight local time on
        // 2015-01-01 (month 0 is January).
        Calendar cal = Calendar.getInstance();
        cal.set(2015, 0, 1, 0, 0, 0);
        // set(y, m, d, h, min, s) keeps the milliseconds of the current time, so they are zeroed
        // to make the base exact.
        cal.set(Calendar.MILLISECOND, 0);
        // para counts seconds: callSumTime(86400) is 2015-01-02 00:00 local time, in milliseconds.
        return 1000 * para + cal.getTimeInMillis();
    }

    // 时间转4字节(低位在前, 2015年1月1日起的秒数)
    private static byte[] TimeBytes(Date dt) {
        // callSumTime(0) is the base itself. A date 90.5 s after it gives 90, because the division
        // truncates toward zero, and dates before 2015 give negative counts.
        int seconds = (int) ((dt.getTime() - callSumTime(0)) / 1000);
        return SecurityEncode.int2Byte(SecurityEncode.palm_swap32(seconds));
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // 电柜锁(BleEleCloset): 由调用者以ToTargetDevice编码; 整数与时间低位在前
    //////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 电柜锁: 验证系统
     *
     * @param code :14字节验证码
     */
    public static LannomexProtocol EleSendCommandVerifySystem(byte[] code) {
        // EleFrame cuts the code to 14 bytes or pads it with zeros.
        return EleFrame((byte) 9, (byte) 0x80, code);
    }

    /**
     * 电柜锁: 初始化密钥
     *
     * @param initkey :密钥(最多14字节)
     */
    public static LannomexProtocol EleSendCommandSetInitKey(byte[] initkey) {
        // A key shorter than 14 bytes leaves the rest of frameData zero.
        return EleFrame((byte) 2, (byte) 0x06, initkey);
    }

    /**
     * 电柜锁: 授权码
     *
     * @param autherno :授权码(取前14字节)
     */
    public static LannomexProtocol EleSendCommandSetAuther(byte[] autherno) {
        // Bytes beyond the 14th are dropped by EleFrame.
        return EleFrame((byte) 2, (byte) 0x52, autherno);
    }

    /**
     * 蓝牙名称、锁名称(GB2312)
     *
     * @param newname :名称(最多14字节)
     */
    public static LannomexProtocol SendCommandDoorName(String newname) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 2, (byte) 0x02, (byte) 8);
        // Names over 14 GB2312 bytes are cut to 14 rather than throwing, although the mark stays
        // 8.
        byte[] namebytes = newname.trim().getBytes(Charset.forName("GB2312"));
        System.arraycopy(namebytes, 0, sendData.frameData, 0, Math.min(namebytes.length, 14));
        return sendData;
    }

    /**
     * 电柜锁: 用户信息, [0..3]用户Id, [4..13]姓名(GB2312)
     *
     * @param userid :用户Id
     * @param username :用户姓名
     */
    public static LannomexProtocol EleSendCommandSetUserinfo(int userid, String username) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 2, (byte) 0x81, (byte) 0x0e);
        // The Id fills [0..3] through palm_swap32 and then int2Byte.
        System.arraycopy(SecurityEncode.int2Byte(SecurityEncode.palm_swap32(userid)), 0, sendData.frameData, 0, 4);
        byte[] namebyte = username.trim().getBytes(Charset.forName("GB2312"));
        // The name is cut to 10 bytes to fit [4..13]; five Chinese characters fill it.
        System.arraycopy(namebyte, 0, sendData.frameData, 4, Math.min(namebyte.length, 10));
        return sendData;
    }

    /**
     * 电柜锁: 按锁码设置钥匙
     *
     * @param keyindex :钥匙序号(从1开始)
     * @param lockcode :锁码
     * @param timestart :开始时间
     * @param timeend :结束时间
     */
    public static LannomexProtocol EleSendCommandSetLockkeyForCode(byte keyindex, int lockcode, Date timestart, Date timeend) {
        // kind 0 selects a lock code; EleSendCommandSetLockkeyForRule passes 1 for a rule code.
        return EleLockkeyFrame(keyindex, (byte) 0, lockcode, timestart, timeend);
    }

    /**
     * 电柜锁: 按规则码设置钥匙, 参数同EleSendCommandSetLockkeyForCode
     */
    public static LannomexProtocol EleSendCommandSetLockkeyForRule(byte keyindex, int rulecode, Date timestart, Date timeend) {
        return EleLockkeyFrame(keyindex, (byte) 1, rulecode, timestart, timeend);
    }

    /**
     * 电柜锁: 读钥匙记录(1为最新)
     *
     * @param logid :记录Id
     */
    public static LannomexProtocol EleSendCommandGetKeyLog(int logid) {
        return EleLogFrame((byte) 0x83, logid);
    }

    /**
     * 电柜锁: 读锁记录
     *
     * @param logid :记录Id
     */
    public static LannomexProtocol EleSendCommandGetLocklog(int logid) {
        return EleLogFrame((byte) 0x30, logid);
    }

    /**
     * 开始升级ROM, 设备同意后转0x99帧(RomProtocolOperate)
     */
    public static LannomexProtocol SendCommandRomUpdateStart() {
        // The RomUpdateProtocol constants go into an ordinary LannomexProtocol frame here, with
        // mark 1 and zero data.
        return new LannomexProtocol(RomUpdateProtocol.LANNOMEX_COMMAND_ROM_MCU, RomUpdateProtocol.LANNOMEX_PARM_ROM_APPSIZE, (byte) 1);
    }

    /**
     * 校时(直接写出, 公寓/电柜帧)
     *
     * @param dt :锁时间
     */
    public static byte[] SendCommandTime(Date dt) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 3, (byte) 1, (byte) 4);
        System.arraycopy(TimeBytes(dt), 0, sendData.frameData, 0, 4);
        // Non-home twin of SendCommandHomeTime; only the encoding differs.
        return sendData.ToTargetDevice();
    }

    private static LannomexProtocol EleFrame(byte command, byte dataType, byte[] data) {
        LannomexProtocol sendData = new LannomexProtocol(command, dataType, (byte) 0x0e);
        // Longer data is cut at 14 bytes. Shorter data leaves the rest zero, since a new frameData
        // array starts zeroed.
        System.arraycopy(data, 0, sendData.frameData, 0, Math.min(data.length, 14));
        return sendData;
    }

    // [0]序号, [1]0锁码/1规则码, [2..5]码, [6..9]开始时间, [10..13]结束时间
    private static LannomexProtocol EleLockkeyFrame(byte keyindex, byte kind, int code, Date timestart, Date timeend) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 2, (byte) 0x82, (byte) 0x0e);
        sendData.frameData[0] = keyindex;
        sendData.frameData[1] = kind;
        // The code takes the same swap-and-convert path as the user Id in
        // EleSendCommandSetUserinfo.
        System.arraycopy(SecurityEncode.int2Byte(SecurityEncode.palm_swap32(code)), 0, sendData.frameData, 2, 4);
        System.arraycopy(TimeBytes(timestart), 0, sendData.frameData, 6, 4);
        System.arraycopy(TimeBytes(timeend), 0, sendData.frameData, 10, 4);
        return sendData;
    }

    private static LannomexProtocol EleLogFrame(byte dataType, int logid) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 1, dataType, (byte) 2);
        // Example: logid 300 (0x012C) gives [0]=0x2C and [1]=0x01; bits above the 16th are
        // dropped.
        sendData.frameData[0] = (byte) logid;
        sendData.frameData[1] = (byte) (logid >> 8);
        return sendData;
    }

    // ---- 公寓锁(BleRentDevice); 直接写出的命令以ToTargetDevice编码 ----

    /**
     * 公寓号校验
     *
     * @param apartkey :公寓号(最多14字节)
     */
    public static LannomexProtocol SendCommandVerifyApart(byte[] apartkey) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 9, (byte) 0x63, (byte) 0x63);
        // Command 9 with the mark equal to the use byte, as in SendCommandLogin and the lamp
        // logins. An apartkey over 14 bytes throws.
        System.arraycopy(apartkey, 0, sendData.frameData, 0, apartkey.length);
        return sendData;
    }

    /**
     * 读锁内key(12字节, 不足补0)
     */
    public static LannomexProtocol SendCommandGetLockKey() {
        // SendCommandWriteLockKey writes with the same use 0x06 and mark 12.
        return new LannomexProtocol((byte) 1, (byte) 0x06, (byte) 12);
    }

    /**
     * 写锁内key
     *
     * @param lockkey :key(最多12字节)
     */
    public static LannomexProtocol SendCommandWriteLockKey(String lockkey) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 2, (byte) 0x06, (byte) 12);
        // getBytes uses the platform default charset. A key over 14 bytes throws, although the
        // mark is 12.
        byte[] keybyte = lockkey.getBytes();
        System.arraycopy(keybyte, 0, sendData.frameData, 0, keybyte.length);
        return sendData;
    }

    /**
     * 读楼栋号、楼层号、锁号
     */
    public static LannomexProtocol SendCommandGetLockBuildFloor() {
        return new LannomexProtocol((byte) 1, (byte) 0x07, (byte) 4);
    }

    /**
     * 写楼栋号、楼层号、锁号(锁号低位在前)
     */
    public static LannomexProtocol SendCommandWriteLockBuildFloor(byte buildkey, byte floorkey, short roomkey) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 2, (byte) 0x07, (byte) 4);
        sendData.frameData[0] = buildkey;
        sendData.frameData[1] = floorkey;
        // Example: roomkey 0x0102 gives [2]=0x02 and [3]=0x01.
        sendData.frameData[2] = (byte) roomkey;
        sendData.frameData[3] = (byte) (roomkey >> 8);
        return sendData;
    }

    /**
     * 设置用户入住起止时间
     *
     * @param userid :用户Id
     */
    public static LannomexProtocol SendCommandSetVerifyTime(byte userid, Date start, Date end) {
        // limitno 0 makes use 0x40, with [1] set to 0x80 as in the home Date overload.
        return SendCommandHomeVerifyTimeSet((byte) 0, userid, start, end);
    }

    /**
     * 读用户入住起止时间
     *
     * @param userid :用户Id
     */
    public static LannomexProtocol SendCommandVerifyTimeGet(byte userid) {
        // Builds the home read with use 0x40 and mark 0x0e, then puts the user Id in [0].
        LannomexProtocol sendData = SendCommandHomeVerifyTimeGet((byte) 0x40);
        sendData.frameData[0] = userid;
        return sendData;
    }

    /**
     * 设置用户开门密码, 密码倒序存放在[1..8]
     *
     * @param userid :用户Id
     * @param pass :密码(最多8位)
     */
    public static LannomexProtocol SendCommandOpenPassSetForUser(byte userid, String pass) {
        // Mark 9 here, while the home password frames use 8 with the same use 0x22.
        LannomexProtocol sendData = new LannomexProtocol((byte) 2, (byte) 0x22, (byte) 9);
        sendData.frameData[0] = userid;
        // Example: "123456" becomes '6','5','4','3','2','1' in [1..6]; more than 13 bytes throws.
        byte[] pwdbyte = new StringBuffer(pass.trim()).reverse().toString().getBytes();
        System.arraycopy(pwdbyte, 0, sendData.frameData, 1, pwdbyte.length);
        return sendData;
    }

    /**
     * 读用户开门密码
     *
     * @param userid :用户Id
     */
    public static LannomexProtocol SendCommandOpenPassGetForUser(byte userid) {
        // Index 0 gives use 0x22 and mark 8, and the Id then overwrites [0].
        LannomexProtocol sendData = SendCommandHomeGetPassGroup((byte) 0);
        sendData.frameData[0] = userid;
        return sendData;
    }

    /**
     * 为指定用户开门
     *
     * @param username :用户名
     */
    public static LannomexProtocol SendCommandOpenDoorForUser(String username) {
        LannomexProtocol sendData = SendCommandOpenDoor();
        byte[] namebyte = username.trim().getBytes(Charset.forName("GB2312"));
        // The name starts at [1] after the open-door frame's zero data; more than 13 GB2312 bytes
        // throws.
        System.arraycopy(namebyte, 0, sendData.frameData, 1, namebyte.length);
        return sendData;
    }

    /**
     * 读开锁记录
     *
     * @param record :记录号(低位在前)
     */
    public static LannomexProtocol SendCommandOpenLogSearch(int record) {
        // Same use 0x30 as EleSendCommandGetLocklog, but with mark 14 instead of 2.
        LannomexProtocol sendData = new LannomexProtocol((byte) 1, (byte) 0x30, (byte) 14);
        // Same two-byte split as EleLogFrame, low byte in [0].
        sendData.frameData[0] = (byte) record;
        sendData.frameData[1] = (byte) (record >> 8);
        return sendData;
    }

    /**
     * 开门卡添加(直接写出)
     *
     * @param userid :用户Id
     */
    public static byte[] SendCommandOpenCardAdd(byte userid) {
        LannomexProtocol sendData = new LannomexProtocol((byte) 4, (byte) 0x20, (byte) 5);
        sendData.frameData[0] = userid;
        // Same frame as SendCommandHomeOpenCardAdd, but in the non-home encoding.
        return sendData.ToTargetDevice();
    }
}
