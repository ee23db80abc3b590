/*
 * Holds one open-log entry: its text, id, user name, open-type byte and open time. setOpentype
 * picks a display color from the low nibble of the type. toString(Context) builds a localized
 * label from that nibble, the high nibble and the user name. The open time is decoded from four
 * raw bytes, the same way as the lock clock.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.content.Context;

import com.lannomex.bluetooth.anlockbluenewface.utility.SecurityEncode;

import java.util.Date;

public class LogData
{
    private int color;

    public int getColor() {
        return color;
    }

    public void setColor(int value) {
        color = value;
    }


    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String value) {
        content = value;
    }

    private int logid;

    public int getLogid() {
        return logid;
    }

    public void setLogid(int id) {
        logid = id;
    }

    private byte opentype;

    public byte getOpentype() {
        return opentype;
    }

    /**
     * Low nibble values 1 to 4 set a color, so 0x23 gives 3 and the card color; any other nibble
     * leaves the previous color, which is 0 if none was ever set.
     */
    public void setOpentype(byte type) {
        this.opentype = type;
        int openmethod = opentype & 0x0f;
        switch (openmethod) {
            case 1:
                color = 0xffb8b056;//mobile
                break;
            case 2:
                color = 0xff009cde;//finger
                break;
            case 3:
                color = 0xff238c0f;//card
                break;
            case 4:
                color = 0xffd77926;//password
                break;
        }
    }
    private String username;
    public void setUsername(String value) {
        username = value;
    }
    public String getUsername() {

        return username;
    }

    private Date opentime;

    public Date getOpentime() {

        return opentime;
    }
    /**
     * Reverses the first four bytes before byteToInt2 and callSumTime; timebyte must hold at least
     * four bytes.
     */
    public void setOpentime(byte[] timebyte) {
        byte[] opentimebyte=new byte[4];
        for (int i=0;i<4;i++)
        {
            opentimebyte[i]=timebyte[3-i];
        }
        int tempint= SecurityEncode.byteToInt2(opentimebyte);
        long templong=tempint;
        long timemilsec=LannomexProtocolOperate.callSumTime(templong);
        opentime=new Date(timemilsec);
    }
    public void setOpentime2(Date value) {
        opentime=value;
    }

    public String toString(Context context) {
        String strOpentype = "";

        // 0x12 gives user type 1 and method 2; masking with 0xff stops negative bytes from
        // dividing to a negative user type.
        int usertype = (opentype & 0xff) / 16;
        int openmethod = opentype & 0x0f;

        switch (openmethod) {
            case 1:
                strOpentype += context.getString(R.string.logdata_mobileopen);
                break;
            case 2:
                strOpentype += context.getString(R.string.logdata_fingeropen);

                break;
            case 3:
                strOpentype += context.getString(R.string.logdata_cardopen);

                break;
            case 4:
                strOpentype += context.getString(R.string.logdata_passopen);
                // This changes the stored field, so a password entry keeps an empty name on later
                // calls.
                username = "";
                break;
        }
        //If select finger ,and type as 0,show finger info is lock self
        if (usertype == 0 && openmethod==2)
            username = context.getString(R.string.logdata_lockselffinger);

        // username must already be non-null here; a name equal to the fixed literal is replaced by
        // the localized admin string.
        if (username.equals("管理员"))
            username = context.getString(R.string.common_admin);

        strOpentype += username;

        return strOpentype;
    }
}
