package com.lannomex.bluetooth.blehomelibrary;

/**
 * 蓝牙设备
 */
public class BleDevice {
}
