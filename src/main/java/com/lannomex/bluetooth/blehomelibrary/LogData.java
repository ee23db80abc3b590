/*
 * Holds one door log entry: user name, open time, open type byte, log id, display color and text
 * content. setOpentype stores the type and picks a color from its low four bits. setOpentime turns
 * four reversed bytes into a Date through SecurityEncode and LannomexProtocolOperate, while
 * setOpentime2 takes a Date directly. toString joins a type label, the user name and the formatted
 * time, so a time must be set before it is called.
 */
package com.lannomex.bluetooth.blehomelibrary;

import com.lannomex.bluetooth.blehomelibrary.BaseData.LannomexProtocolOperate;
import com.lannomex.bluetooth.blehomelibrary.BaseData.SecurityEncode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogData {
    private String username;
    private Date opentime;
    private byte opentype;
    private int logid;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Set by setOpentype, but setColor can overwrite it afterwards, so whichever call comes last
     * wins.
     */
    private int color;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    private String content;

    public int getLogid() {
        return logid;
    }

    public void setLogid(int logid) {
        this.logid = logid;
    }

    public byte getOpentype() {
        return opentype;
    }

    /**
     * 0x01:手机开门；0x02:指纹开门；0x03:卡片开门；0x04:密码开门；
     * 0x05:房内开门；0x06:常开门；0x07:强制开门；0x08:刷授权卡；
     */
    public void setOpentype(byte opentype) {
        this.opentype = opentype;
        // Only the low four bits choose the color, so 0x12 gives 0x02 and the same color as 0x02.
        // Types 5 to 8 get the default color, although toString names them.
        int temptype = opentype & 0x0f;
        switch (temptype) {
            case 0x01:
                color = -4673450;
                //"手机开门";
                break;
            case 0x02:
                color = -16737058;
                //"指纹开门";
                break;
            case 0x03:
                color = -14447601;
                //"卡片开门";
                break;
            case 0x04:
                color = -2655962;
                //"密码开门";
                break;
            default:
                color = 0xff000000;
                //"未知开门";
                break;
        }
    }

    public void setUsername(String name) {
        username = name;
    }

    public String getUsername() {
        return username;
    }

    public Date getOpentime() {
        return opentime;
    }

    /**
     * 将4字节时间倒序后换算为开门时间
     *
     * @param timebyte 时间字节
     */
    public void setOpentime(byte[] timebyte) {
        byte[] opentimebyte = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Reverses the byte order: input {a,b,c,d} becomes {d,c,b,a}. Only the first four
            // bytes are read, and a shorter array throws ArrayIndexOutOfBoundsException.
            opentimebyte[i] = timebyte[3 - i];
        }
        int tempint = SecurityEncode.byteToInt2(opentimebyte);
        // Widening keeps the int's sign, so a negative decoded value stays negative.
        long templong = tempint;
        long timemilsec = LannomexProtocolOperate.callSumTime(templong);
        opentime = new Date(timemilsec);
    }

    public void setOpentime2(Date opentime) {
        this.opentime = opentime;
    }

    /**
     * 0x01:手机开门；0x02:指纹开门；0x03:卡片开门；0x04:密码开门；
     * 0x05:房内开门；0x06:常开门；0x07:强制开门；0x08:刷授权卡；
     */
    @Override
    public String toString() {
        String username = this.username;
        String strOpentype = "";
        // byte is signed and division truncates toward zero. 0x12 gives 1 with low part 2, while
        // (byte)0x82, which is -126, gives -7 with low part still 2.
        int temptype2 = opentype / 16;
        int temptype = opentype & 0x0f;
        switch (temptype) {
            case 0x01:
                strOpentype += "手机开门--";
                break;
            case 0x02:
                strOpentype += "指纹开门--";
                break;
            case 0x03:
                strOpentype += "卡片开门--";
                break;
            case 0x04:
                strOpentype += "密码开门--";
                break;
            case 0x05:
                strOpentype += "房内开门";
                // For types 5 and up the user name is left out of the text; the stored name stays.
                username = "";
                break;
            case 0x06:
                strOpentype += "常开门";
                username = "";
                break;
            case 0x07:
                strOpentype += "强制开门";
                username = "";
                break;
            case 0x08:
                strOpentype += "刷授权卡";
                username = "";
                break;
            default:
                strOpentype += "未知类型";
                username = "";
                break;
        }
        // The user name is replaced only when the whole type is 0x02; for 0x12 the stored name
        // stays in the text.
        if ((temptype2 == 0x00) && (temptype == 0x02)) {
            username = "锁自配指纹";
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Label and name are joined with no separator, then a comma and the time in the default
        // time zone. A null opentime makes format throw.
        return String.format("%s,%s", strOpentype + username, sdf.format(opentime));

    }


}
