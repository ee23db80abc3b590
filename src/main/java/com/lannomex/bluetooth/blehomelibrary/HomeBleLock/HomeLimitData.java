/*
 * Describes one user's lock access limit and renders it as JSON: either a start/end date range or
 * a weekday bitmask with up to three daily time windows. ToJsonString picks the form from the week
 * byte, then builds the weekday list with GetWeekString, which uses getBooleanArray, and the
 * windows with GetTimeString1 to GetTimeString3. The hour and min arrays are read in pairs, so
 * they need at least six entries for the weekly form.
 */
package com.lannomex.bluetooth.blehomelibrary.HomeBleLock;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

public class HomeLimitData {

	public static final String[] WEEKEN={"Sun","Mon","Tues","Wed","Thur","Fri","Sat"};
	public static final String[] WEEKCN={"星期天","星期一","星期二","星期三","星期四","星期五","星期六"};

	public byte userid=0;
	public Date start;
	public Date end;
	public byte week=0;
	public byte[] hour;
	public byte[] min;

	public byte limitno=-1;

	public String ToJsonString() {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		LinkedHashMap<String,String> map=new LinkedHashMap<String,String>();
		map.put("UserId",Byte.toString(userid));
		// a week value of -128 marks a start/end date range instead of weekly time slots
		if(week==-128)
		{
			// The range form is used only when week is exactly 0x80 with no other bits set; start
			// and end must both be non-null here.
			map.put("TimeLimit", String.format("%s_%s", sdf.format(start),sdf.format(end)));
		}
		else {
			map.put("Week", GetWeekString());
			// Empty windows still add their comma, so one window from 8:00 to 12:00 yields "8:0  -
			// 12:0,,".
			map.put("WeekLimit",String.format("%s,%s,%s",GetTimeString1(),GetTimeString2(),GetTimeString3()));
		}
		Gson gson= new Gson();
		String result=gson.toJson(map);
		return result;
	}

	/**
	 * Each part is zero-padded to two digits, so hour 7 and min 5 give "07:05".
	 */
	public String GetTimeForIndex(int index) {
		String strHout;
		if(hour[index]<10)
			strHout="0"+String.valueOf(hour[index]);
		else {
			strHout=String.valueOf(hour[index]);
		}
		String strMin;
		if(min[index]<10)
			strMin="0"+String.valueOf(min[index]);
		else {
			strMin=String.valueOf(min[index]);
		}
		return strHout+":"+strMin;
	}

	public String GetTimeString1()
	{
		int temp=0;
		String resultvalue="";
		// Slots 0 and 1 form one window (start, end); the window counts as empty when all four
		// values sum to zero.
		temp=hour[0]+min[0]+hour[1]+min[1];
		if(temp!=0)
		{
			// Values are not padded here, so 8:05 to 17:30 prints as "8:5  -  17:30".
			resultvalue=String.valueOf(hour[0])+":"+String.valueOf(min[0])+"  -  "+String.valueOf(hour[1])+":"+String.valueOf(min[1]);
		}
		return resultvalue;
	}
	public String GetTimeString2()
	{
		int temp=0;
		String resultvalue="";
		temp=hour[2]+min[2]+hour[3]+min[3];
		if(temp!=0)
		{
			resultvalue=String.valueOf(hour[2])+":"+String.valueOf(min[2])+"  -  "+String.valueOf(hour[3])+":"+String.valueOf(min[3]);
		}
		return resultvalue;
	}
	public String GetTimeString3()
	{
		int temp=0;
		String resultvalue="";
		temp=hour[4]+min[4]+hour[5]+min[5];
		if(temp!=0)
		{
			resultvalue=String.valueOf(hour[4])+":"+String.valueOf(min[4])+"  -  "+String.valueOf(hour[5])+":"+String.valueOf(min[5]);
		}
		return resultvalue;
	}

	public String GetWeekString() {
		String resultvalue="";
		// Bit 0 of week maps to Sun and bit 6 to Sat; bit 7 (index 0) is never read. For week
		// 0x03, indexes 7 and 6 are set, giving "Sun,Mon," with its trailing comma kept.
		byte[] byvalue=this.getBooleanArray(this.week);
		if(byvalue[7]==1)
			resultvalue=resultvalue+WEEKEN[0]+",";
		if(byvalue[6]==1)
			resultvalue=resultvalue+WEEKEN[1]+",";
		if(byvalue[5]==1)
			resultvalue=resultvalue+WEEKEN[2]+",";
		if(byvalue[4]==1)
			resultvalue=resultvalue+WEEKEN[3]+",";
		if(byvalue[3]==1)
			resultvalue=resultvalue+WEEKEN[4]+",";
		if(byvalue[2]==1)
			resultvalue=resultvalue+WEEKEN[5]+",";
		if(byvalue[1]==1)
			resultvalue=resultvalue+WEEKEN[6]+",";
		return resultvalue;
	}

	public byte[] getBooleanArray(byte b) {
		byte[] array = new byte[8];
		// Index 0 receives the most significant bit and index 7 the least, so 0x05 becomes
		// {0,0,0,0,0,1,0,1}.
		for (int i = 7; i >= 0; i--) {
			array[i] = (byte)(b & 1);
			b = (byte)(b >> 1);
		}
		return array;
	}
}
