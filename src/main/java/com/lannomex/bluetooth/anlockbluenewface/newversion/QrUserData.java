package com.lannomex.bluetooth.anlockbluenewface.newversion;

import java.io.Serializable;

/**
 * Control Info QR Data Class
 */

public class QrUserData implements Serializable {
    /**
     * Every field starts as an empty string, not null.
     */
    public String a = "";  //管理员用户
    public String n = ""; // 管理员名称
    public String t = "";  //Control Type
    public String m = ""; //Device mac
    public String p = ""; //user password
    public String u = ""; //Admin user or Guest user
}
