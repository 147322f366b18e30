/*
 * Converts a "yyyy-MM-dd" date string into a weekday label, "周" followed by one day character,
 * using Calendar.DAY_OF_WEEK.
 */
package com.spark.timerdo;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimerJava{
	@SuppressLint("SimpleDateFormat")
	public static String getWeek(String pTime) {

        String Week = "周";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();  
        // If parsing fails, the stack trace is printed and c keeps the current time, so the label
        // names today's weekday.
        try {  
            c.setTime(format.parse(pTime));  
        } catch (ParseException e) {  
            e.printStackTrace();  
        }

        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a Monday yields 2 and "周一";
        // since the values exclude each other, exactly one character is appended.
        if (c.get(Calendar.DAY_OF_WEEK) == 1) {  
            Week += "日";  
        }  
        if (c.get(Calendar.DAY_OF_WEEK) == 2) {  
            Week += "一";  
        }  
        if (c.get(Calendar.DAY_OF_WEEK) == 3) {  
            Week += "二";  
        }  
        if (c.get(Calendar.DAY_OF_WEEK) == 4) {  
            Week += "三";  
        }  
        if (c.get(Calendar.DAY_OF_WEEK) == 5) {  
            Week += "四";  
        }  
        if (c.get(Calendar.DAY_OF_WEEK) == 6) {  
            Week += "五";  
        }  
        if (c.get(Calendar.DAY_OF_WEEK) == 7) {  
            Week += "六";
        }
        return Week;  
    }  
}
