/*
 * Immutable error value with a top-level type, a code and a text. It is Parcelable so it can be
 * passed in Intents and Bundles.
 */
package com.lannomex.bluetooth.blehomelibrary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 设备错误: 一级错误码type与错误码code见ErrorConst
 */
public class BleError implements Parcelable {
    public final int type;
    public final int code;
    public final String message;

    public BleError(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }

    public static final Creator<BleError> CREATOR = new Creator<BleError>() {
        @Override
        public BleError createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes: type, code, then message. Changing either
            // side alone shifts the fields.
            return new BleError(in.readInt(), in.readInt(), in.readString());
        }

        @Override
        public BleError[] newArray(int size) {
            return new BleError[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(code);
        dest.writeString(message);
    }
}
