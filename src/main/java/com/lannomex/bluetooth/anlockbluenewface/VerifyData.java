/*
 * Holds one user's access schedule: an id, a weekday bitmask and parallel hour and minute arrays,
 * where each pair of slots is a start and end time. The methods only format this data for display.
 * GetTimeForIndex zero-pads one slot, the three GetTimeString methods each show one start–end
 * window, and GetWeekString lists the set weekdays using getBooleanArray to split the mask into
 * bits. The hour and min arrays must be set, with at least six entries, before any formatter runs.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import android.content.Context;

public class VerifyData {
	//用户id
	private byte userid = 0;
	//Bit0表示星期日，1表示星期一，以此类推，Bit7保留
	private byte week = 0;
	//小时
	private byte hour[];
	//分钟
	private byte min[];
	
	public void setUserid(byte value)
	{
		userid = value;
	}
	
	public byte getUserid()
	{
		return userid;
	}
	
	public void setWeek(byte value)
	{
		week = value;
	}
	
	public byte getWeek()
	{
		return week;
	}
	
	public void setHour(byte[] value)
	{
		hour = value;
	}
	
	public byte[] getHour()
	{
		return hour;
	}
	
	public void setMin(byte[] value)
	{
		min = value;
	}
	
	public byte[] getMin()
	{
		return min;
	}
	
	public String GetTimeForIndex(int index)
	{
		String strHout;
		String strMin;
		// Pads one-digit values, so hour 7 and minute 5 give "07:05".
		if(hour[index] < 10)
			strHout = "0" + String.valueOf(hour[index]);
		else
			strHout = String.valueOf(hour[index]);

		if (min[index] < 10)
			strMin = "0" + String.valueOf(min[index]);
		else
			strMin = String.valueOf(min[index]);
		
		return (strHout + ":" + strMin);
		
	}
	
	public String GetTimeString1(Context context)
	{
		String resultvalue = "";
		// A window whose four values are all zero counts as unset and yields an empty string.
		// Values are not padded, so 8:00 to 17:30 shows as "8:0" and "17:30".
		int timesum = hour[0] + min[0] + hour[1] + min[1];
		
		if(timesum != 0)
		{
			resultvalue = context.getString(R.string.verifydata_title_limited1) + " " + String.valueOf(hour[0]) + 
					":" + String.valueOf(min[0]) + "  " +context.getString(R.string.verifydata_to) + "  "+ String.valueOf(hour[1]) + ":" + String.valueOf(min[1]);
		}
		return resultvalue;
	}
	
	public String GetTimeString2(Context context)
	{
		String resultvalue = "";
		// Same as GetTimeString1 but for the second window, slots 2 and 3.
		int timesum = hour[2] + min[2] + hour[3] + min[3];
		if(timesum != 0)
		{
			resultvalue = context.getString(R.string.verifydata_title_limited2) + " " + String.valueOf(hour[2]) + 
					":" + String.valueOf(min[2]) + "  " +context.getString(R.string.verifydata_to) + "  " + String.valueOf(hour[3]) + ":" + String.valueOf(min[3]);
		}
		return resultvalue;
	}
	
	public String GetTimeString3(Context context)
	{
		String resultvalue = "";
		// Third window, slots 4 and 5.
		int timesum = hour[4] + min[4] + hour[5] + min[5];
		
		if(timesum != 0)
		{
			resultvalue = context.getString(R.string.verifydata_title_limited3) + " " + String.valueOf(hour[4]) + 
					":" + String.valueOf(min[4]) + "  " +context.getString(R.string.verifydata_to) + "  " + String.valueOf(hour[5]) + ":" + String.valueOf(min[5]);
		}
		return resultvalue;
	}
	
	public String GetWeekString(Context context)
	{
		String resultvalue = "(";
		byte[] weekArray = getBooleanArray(week);
		// The array is most-significant-bit first, so index 7 is bit 0 (Sunday). For example, week
		// 0x03 lists the week0 and week1 labels. Index 0 (bit 7) is not read.
		if(weekArray[7] == 1)
		{
			resultvalue += context.getString(R.string.verifydata_week0) + " ";
		}
		if(weekArray[6] == 1)
		{
			resultvalue += context.getString(R.string.verifydata_week1) + " ";
		}
		if(weekArray[5] == 1)
		{
			resultvalue += context.getString(R.string.verifydata_week2) + " ";
		}
		if(weekArray[4] == 1)
		{
			resultvalue += context.getString(R.string.verifydata_week3) + " ";
		}
		if(weekArray[3] == 1)
		{
			resultvalue += context.getString(R.string.verifydata_week4) + " ";
		}
		if(weekArray[2] == 1)
		{
			resultvalue += context.getString(R.string.verifydata_week5) + " ";
		}
		if(weekArray[1] == 1)
		{
			resultvalue += context.getString(R.string.verifydata_week6) + " ";
		}
		
		resultvalue += " ) ";
		
		return resultvalue;
	}
	
	/**
	 * Fills the array from index 7 down, so b = 5 (00000101) gives {0,0,0,0,0,1,0,1}. Masking with
	 * 1 on each step keeps sign extension from the shift out of the result.
	 */
	public byte[] getBooleanArray(byte b) {
        byte[] array = new byte[8];
        for (int i = 7; i >= 0; i--) {
            array[i] = (byte)(b & 1);
            b = (byte) (b >> 1);
        }
        return array;
    }
	
	
}
