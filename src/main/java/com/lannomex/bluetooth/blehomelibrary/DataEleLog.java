/*
 * Holds one cabinet-lock record, filled through setters, and renders it as one comma-separated
 * line. The time arrives as raw bytes and is turned into a Date at once.
 */
package com.lannomex.bluetooth.blehomelibrary;

import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 电柜锁的一条钥匙记录或锁记录: 记录Id, 时间, 用户Id, 锁Id
 */
public class DataEleLog {
    private int logid;
    private Date logtime;
    private int userid;
    private int lockid;

    public void setLogid(int logid) {
        this.logid = logid;
    }

    public Date getLogtime() {
        return logtime;
    }

    /**
     * 4字节时间(低位在前, 2015年1月1日起的秒数), 立即换算, 调用者随后会重用该数组
     *
     * @param timebyte 时间字节
     */
    public void setLogtime(byte[] timebyte) {
        logtime = SecurityEncode.BytearrayToDate(timebyte);
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public void setLockid(int lockid) {
        this.lockid = lockid;
    }

    /**
     * 记录Id,时间,用户Id,锁Id; 不含记录之间的分隔符"|"
     */
    @Override
    public String toString() {
        // A new formatter is made on each call and uses the default time zone. logtime must be set
        // first, since formatting a null Date fails.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return String.format("%d,%s,%d,%d", logid, sdf.format(logtime), userid, lockid);
    }
}
