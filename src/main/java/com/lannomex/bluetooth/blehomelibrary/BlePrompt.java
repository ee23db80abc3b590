/*
 * Immutable prompt value holding a type, a code and a text. Like BleError, it is Parcelable so it
 * can travel in Intents and Bundles.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 刷卡、指纹等操作提示: 类型type与提示码code见PromptConst
 */
public class BlePrompt implements Parcelable {
    public final int type;
    public final int code;
    public final String message;

    public BlePrompt(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public static final Creator<BlePrompt> CREATOR = new Creator<BlePrompt>() {
        @Override
        public BlePrompt createFromParcel(Parcel in) {
            // The field order must match writeToParcel: two ints, then the string.
            return new BlePrompt(in.readInt(), in.readInt(), in.readString());
        }

        @Override
        public BlePrompt[] newArray(int size) {
            return new BlePrompt[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes type, code and message, which createFromParcel reads back in this order.
        dest.writeInt(type);
        dest.writeInt(code);
        dest.writeString(message);
    }
}
