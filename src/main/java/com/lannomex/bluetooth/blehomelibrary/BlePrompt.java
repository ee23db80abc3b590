package com.lannomex.bluetooth.blehomelibrary;

import java.io.Serializable;

/**
 * 刷卡、指纹等操作提示: 类型type与提示码code见PromptConst
 */
public class BlePrompt implements Serializable {
    public final int type;
    public final int code;
    public final String message;

    public BlePrompt(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }
}
