package com.lannomex.bluetooth.blehomelibrary.BaseData;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class SecurityEncodeTest {

    // as the parsers do: byte 0 stays, the rest is XORed with the keystream of the received frame
    private static byte[] decode(byte[] frame, byte[] ks) {
        byte[] plain = frame.clone();
        plain[1] ^= ks[0];
        plain[19] ^= ks[1];
        for (int i = 2; i < 19; i++) {
            plain[i] ^= ks[i];
        }
        return plain;
    }

    @Test
    public void eachEncodingDecodesWhatItEncodes() {
        LannomexProtocol frame = LannomexProtocolOperate.SendCommandLogin((byte) -6, "123456");
        byte[] home = frame.ToTargetHomeDevice();
        byte[] device = frame.ToTargetDevice();
        assertEquals((byte) 0xAA, home[0]);
        assertFalse(Arrays.equals(home, device));
        for (byte[] plain : new byte[][]{decode(home, SecurityEncode.HomePrngDecpty(home)), decode(device, SecurityEncode.PrngDecpty(device))}) {
            assertEquals(9, plain[2]);
            assertEquals(0x60, plain[3]);
            assertArrayEquals(frame.frameData, Arrays.copyOfRange(plain, 4, 18));
        }
    }

    @Test
    public void datesTravelAsSecondsSince2015() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("2015-01-01 00:00:00", format.format(new Date(LannomexProtocolOperate.callSumTime(0))));
        Date start = format.parse("2024-02-29 23:59:59");
        LannomexProtocol frame = LannomexProtocolOperate.SendCommandHomeVerifyTimeSet((byte) 2, (byte) 5, start, start);
        assertEquals(0x42, frame.getFramePackageDataMark());
        assertEquals(start, SecurityEncode.BytearrayToDate(Arrays.copyOfRange(frame.frameData, 2, 6)));
    }

    @Test
    public void namesAreGb2312UpToTheFirstZero() {
        byte[] name = Arrays.copyOf("张三".getBytes(Charset.forName("GB2312")), 9);
        assertEquals("张三", SecurityEncode.BytearrayToGB2312(name));
    }
}
