/*
 * Integer error codes grouped by number range. A round value such as 1000, 2000, 2100, 2200 or
 * 2300 names a category, the codes just above it name specific errors, and 8000 stands for unknown
 * errors.
 */
package com.lannomex.bluetooth.blehomelibrary;

public class ErrorConst {

    /**
     * Codes 1001 to 1009 all fall under the device category value 1000, which is declared after
     * them.
     */
    public final static int ERROR_DEVICE_RXSERVICE_NULL = 1001;
    public final static int ERROR_DEVICE_GATT_NULL = 1002;
    public final static int ERROR_DEVICE_RXCHAR_NULL = 1003;
    /**
     * 未连接蓝牙
     */
    public final static int ERROR_DEVICE_NOCONNECT = 1004;
    /**
     * 蓝牙已被连接
     */
    public final static int ERROR_DEVICE_ISUSED = 1005;
    /**
     * 蓝牙授权未通过
     */
    public final static int ERROR_DEVICE_UNAUTHORIZED = 1006;
    /**
     * 蓝牙连接超时
     */
    public final static int ERROR_DEVICE_CONNECTTIMEOUT = 1007;
    /**
     * 加密后长度不对
     */
    public final static int ERROR_DEVICE_AUTHERLEN = 1008;
    /**
     * 没有登陆设备
     */
    public final static int ERROR_DEVICE_NOLOGIN = 1009;
    /**
     * 一级错误码，区分智能锁，灯，吸顶灯错误
     */
    public final static int ERROR_TYPE_DEVICE = 1000;
    /**
     * Lock codes 2001 to 2015 and 2020 lie between this value and 2100; 2016 to 2019 are not
     * declared.
     */
    public static final int ERROR_TYPE_LOCK = 2000;

    public static final int ERROR_TYPE_DEVCMDERROR = 2100;


    /**
     * 2101 to 2105 belong to the 2100 command category just above, even though the lock codes
     * declared next are numerically lower.
     */
    public final static int ERROR_DEVCMD_NOIDENTIFY = 2101;
    public final static int ERROR_DEVCMD_PARMERROR = 2102;
    public final static int ERROR_DEVCMD_USERLOGINFAIL = 2103;
    public final static int ERROR_DEVCMD_USEROPERREFUSE = 2104;
    public final static int ERROR_DEVCMD_USEREXPIRED = 2105;
    public static final int ERROR_LOCK_USER_LOGIN_FAIL = 2001;
    public static final int ERROR_LOCK_USER_PASS_FAIL = 2002;
    public static final int ERROR_LOCK_APARTKEY_VERIFY_FAIL = 2003;
    public static final int ERROR_LOCK_USER_DELETE_FAIL = 2004;
    public static final int ERROR_LOCK_RENAME_FAIL = 2005;
    public static final int ERROR_LOCK_LOCKKEYSET_FAIL = 2006;
    public static final int ERROR_LOCK_LOCKKEYVERIFY_FAIL = 2007;
    public static final int ERROR_LOCK__FAIL = 2008;
    public static final int ERROR_LOCK_USER_ADD_FAIL = 2009;
    public static final int ERROR_LOCK_USER_LIMITEDSET_FAIL = 2010;
    public static final int ERROR_LOCK_OPENPASSSET_FAIL = 2011;
    public static final int ERROR_LOCK_CLEARCARD_FAIL = 2012;
    public static final int ERROR_LOCK_ADDCARD_REGISTERED = 2013;
    public static final int ERROR_LOCK_CARD_REGISTERFAIL = 2014;
    public static final int ERROR_LOCK_USER_NOTFIND = 2015;
    public static final int ERROR_LOCK_OTHER = 2020;
    /**
     * 2201 and 2202 fall under this 2200 category, and 2301 falls under 2300 below.
     */
    public static final int ERROR_TYPE_ELEERROR = 2200;
    public static final int ERROR_ELEDEVCMD_INSERTLOCK = 2201;
    public static final int ERROR_ELEDEVCMD_NOAUTHER = 2202;
    public static final int ERROR_TYPE_LAMPERROR = 2300;
    public static final int ERROR_LAMPDEVCMD_NOAUTHER = 2301;
    /**
     * 8000 lies outside every category range above.
     */
    public static final int ERROR_TYPE_NOKNOW = 8000;


}
