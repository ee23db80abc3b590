/*
 * Immutable value of one cabinet-lock key. All four fields are set in the constructor and only
 * read afterwards, and the Date objects passed in are kept as given.
 */
package com.lannomex.bluetooth.blehomelibrary;

import java.util.Date;

/**
 * 电柜锁的一把钥匙: 锁码(非0时优先)或规则码, 及有效时间段
 */
public class EleLockkey {
    private int lockcode;
    private int rulecode;
    private Date timestart;
    private Date timeend;

    public EleLockkey(int lockcode, int rulecode, Date timestart, Date timeend) {
        this.lockcode = lockcode;
        this.rulecode = rulecode;
        this.timestart = timestart;
        this.timeend = timeend;
    }

    public int getLockcode() {
        return lockcode;
    }

    public int getRulecode() {
        return rulecode;
    }

    public Date getTimestart() {
        return timestart;
    }

    public Date getTimeend() {
        return timeend;
    }
}
