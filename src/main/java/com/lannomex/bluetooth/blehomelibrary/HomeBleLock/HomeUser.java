/*
 * Plain holder of one home-lock user's fields; every field is public and starts unset.
 */
package com.lannomex.bluetooth.blehomelibrary.HomeBleLock;

/**
 * 家用锁用户
 */
public class HomeUser {
    public byte userid;
    public String username;
    public String userpass;
    public byte cardnum;
    public byte fingernum;
    public HomeLimitData limitData;
}
