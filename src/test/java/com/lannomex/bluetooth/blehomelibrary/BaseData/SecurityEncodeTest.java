/*
 * Checks that times travel as seconds from a fixed base: callSumTime(0) formats to that base, and
 * the start time in a time-set frame (mark 0x42) reads back as the same Date.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class SecurityEncodeTest {

    @Test
    public void datesTravelAsSecondsSince2015() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("2015-01-01 00:00:00", format.format(new Date(LannomexProtocolOperate.callSumTime(0))));
        Date start = format.parse("2024-02-29 23:59:59");
        LannomexProtocol frame = LannomexProtocolOperate.SendCommandHomeVerifyTimeSet((byte) 2, (byte) 5, start, start);
        assertEquals(0x42, frame.getFramePackageDataMark());
        // copyOfRange excludes its end, so bytes 2 to 5 of the frame data, four in all, hold the
        // start time.
        assertEquals(start, SecurityEncode.BytearrayToDate(Arrays.copyOfRange(frame.frameData, 2, 6)));
    }
}
