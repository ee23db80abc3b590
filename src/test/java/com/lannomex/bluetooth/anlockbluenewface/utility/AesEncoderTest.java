package com.lannomex.bluetooth.anlockbluenewface.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.gson.Gson;
import com.lannomex.bluetooth.anlockbluenewface.newversion.QrUserData;

import org.junit.Test;

public class AesEncoderTest {

    @Test
    public void sharedDeviceComesBackFromItsQrText() throws Exception {
        QrUserData shared = new QrUserData();
        shared.n = "前门";
        shared.t = "lock";
        shared.m = "AA:BB:CC:DD:EE:01";
        shared.u = "admin";
        shared.p = SecurityEncode.decoderByDES(SecurityEncode.encoderByDES("123456", "LANNOMEX"), "LANNOMEX");

        String qrText = AesEncoder.Encrypt(new Gson().toJson(shared), "anlockhomeencode");
        QrUserData read = new Gson().fromJson(AesEncoder.Decrypt(qrText, "anlockhomeencode"), QrUserData.class);

        assertEquals("前门", read.n);
        assertEquals("AA:BB:CC:DD:EE:01", read.m);
        assertEquals("123456", read.p);
        // the key differs: the password is not found, nothing is thrown
        assertEquals("", SecurityEncode.decoderByDES(SecurityEncode.encoderByDES("123456", "LANNOMEX"), "OTHERKEY"));
    }

    @Test
    public void lampLoginIsTheSameWhenAddedAndWhenOpened() throws Exception {
        byte[] authno = {1, 2, 3, 4, 5, 6, 7, (byte) 0xF8};
        String deviceId = "LAMP0001";
        // NewMainActivity derives it from the lamp's key; LampActivity from the key stored as Base64
        String added = AesEncoder.Encrypt2(SecurityEncode.byteArr2HexStr(deviceId.getBytes()).toUpperCase(),
                SecurityEncode.byteArr2HexStr(authno).toUpperCase());
        String stored = Base64.encodeToString(authno, Base64.DEFAULT);
        String opened = AesEncoder.Encrypt2(SecurityEncode.byteArr2HexStr(deviceId.getBytes()).toUpperCase(),
                SecurityEncode.byteArr2HexStr(Base64.decode(stored, Base64.DEFAULT)).toUpperCase());

        assertEquals(added, opened);
        assertTrue(Base64.decode(added, Base64.DEFAULT).length >= 16);
    }
}
