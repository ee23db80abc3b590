package com.lannomex.bluetooth.blehomelibrary;

/**
 * 锁用户
 */
public class LockUser {
}
