/*
 * Holds one apartment-lock user as a Serializable bean. The strings start empty rather than null,
 * while the dates start null. Clone gives a shallow copy, so the copy and the original share the
 * same Date objects.
 */
package com.lannomex.bluetooth.blehomelibrary;

import java.io.Serializable;
import java.util.Date;

/**
 * 公寓锁用户: 用户号、用户名、登录密码、开门密码、卡片数量和入住起止时间
 */
public class LockUser implements Serializable {
    private byte userid;
    /**
     * The empty-string defaults mean getters return "" for unset text rather than null.
     */
    private String username = "";
    private String userpass = "";
    private String openpass = "";
    private byte cardconst;
    private Date limitedstart;
    private Date limitedend;

    /**
     * A null user throws NullPointerException. Shared strings cannot change because they are
     * immutable, but a date changed through one object shows in the other.
     */
    public static LockUser Clone(LockUser user) {
        LockUser copy = new LockUser();
        copy.userid = user.userid;
        copy.username = user.username;
        copy.userpass = user.userpass;
        copy.openpass = user.openpass;
        copy.cardconst = user.cardconst;
        copy.limitedstart = user.limitedstart;
        copy.limitedend = user.limitedend;
        return copy;
    }

    public byte getUserid() {
        return userid;
    }

    public void setUserid(byte userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserpass() {
        return userpass;
    }

    public void setUserpass(String userpass) {
        this.userpass = userpass;
    }

    public String getOpenpass() {
        return openpass;
    }

    public void setOpenpass(String openpass) {
        this.openpass = openpass;
    }

    public void setCardconst(byte cardconst) {
        this.cardconst = cardconst;
    }

    public Date getLimitedstart() {
        return limitedstart;
    }

    public void setLimitedstart(Date limitedstart) {
        this.limitedstart = limitedstart;
    }

    public Date getLimitedend() {
        return limitedend;
    }

    public void setLimitedend(Date limitedend) {
        this.limitedend = limitedend;
    }
}
