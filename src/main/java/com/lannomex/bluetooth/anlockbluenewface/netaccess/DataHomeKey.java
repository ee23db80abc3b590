/*
 * Public-field holder for two long ids, three strings and one boolean flag.
 */
package com.lannomex.bluetooth.anlockbluenewface.netaccess;

public class DataHomeKey {
    public long userid;
    public long lockid;
    public String lockkeys;
    public boolean isok;
    public String lockmac;
    public String locklocal;
}
