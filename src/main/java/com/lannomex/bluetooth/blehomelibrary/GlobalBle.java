/*
 * UUIDs for the serial-style GATT service and its two characteristics, plus the standard 0x2902
 * descriptor that is written to turn TX notifications on.
 */
package com.lannomex.bluetooth.blehomelibrary;

import java.util.UUID;

/**
 * 设备的串口服务: 手机写RX, 设备以TX通知
 */
public class GlobalBle {
    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
