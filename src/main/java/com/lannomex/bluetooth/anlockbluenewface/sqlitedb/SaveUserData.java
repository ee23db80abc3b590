package com.lannomex.bluetooth.anlockbluenewface.sqlitedb;

import java.io.Serializable;

/**
 * One saved lock or lamp (a row of table homelock). It is passed between screens as the
 * Serializable extra "saveuser".
 */
public class SaveUserData implements Serializable {
    private int id;
    // Every text field starts as an empty string, not null, so a field a caller never sets is
    // stored as "" and can be trimmed when read back.
    private String username = "";
    private String password = "";
    private String mac = "";
    private String devicetype = "";    // "lock" or "lamp"
    private String deviceattr = "";
    private String devicename = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDevicetype() {
        return devicetype;
    }

    public void setDevicetype(String devicetype) {
        this.devicetype = devicetype;
    }

    public String getDeviceattr() {
        return deviceattr;
    }

    public void setDeviceattr(String deviceattr) {
        this.deviceattr = deviceattr;
    }

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }
}
