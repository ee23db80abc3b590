/*
 * Public-field holder for an integer code, a message and an untyped payload.
 */
package com.lannomex.bluetooth.anlockbluenewface.netaccess;

public class DataResult {
    public int resultCode;
    public String message;
    public Object data;
}
