package com.mivazo.showcase.applet.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A holding class for dates.
 */
public class DateUtil {
    /**
     * Both dates are computed once, on the first call, and then reused. The expired date is one
     * second before that first call, not before each call.
     */
    private static Date recentlyExpiredDate;
    
    private static Date farFutureDate;
    
    /**
     * 1000 * 60 * 60 * 24 * 365 * 10 = 315360000000 ms, with leap days ignored. The L keeps the
     * product from overflowing int.
     */
    private static long TEN_YEARS = 1000L * 60 * 60 * 24 * 365 * 10;
    
    private DateUtil() {}
    
    public static  Date createRecentlyExpiredDate() {
        if (recentlyExpiredDate == null) {
            recentlyExpiredDate = new Date();
            
            recentlyExpiredDate.setTime(recentlyExpiredDate.getTime()-1000);
        }
        
        // Returns a copy so callers cannot move the cached instant.
        return (Date)recentlyExpiredDate.clone();
    }
    
    public static  Date createFarFutureDate() {
        if (farFutureDate == null) {
            farFutureDate = new Date();
            
            farFutureDate.setTime(farFutureDate.getTime()+TEN_YEARS);
        }
        
        return (Date)farFutureDate.clone();
    }
    
    /**
     * @param dateTime date 'yy/MM/dd HH:mm' format
     * 
     * @return Date specified in the method parameter
     */
    public static Date parseDateTime(String dateTime) throws Exception {
        Date date = null;
        
        try {
            DateFormat df = new SimpleDateFormat(Constants.DATE_TIME_FORMAT);
            // Lenient, so out-of-range fields roll over. For example, month 13 in "24/13/01 10:00"
            // becomes January of the following year.
            df.setLenient(true);
            
            date = df.parse(dateTime);
        }
        catch (Exception e) {
            
            
            // Any parse failure becomes one exception naming the expected pattern.
            throw new Exception("Bad date format, was " + dateTime + ", need " + Constants.DATE_TIME_FORMAT);
            
        }
        
        return date;
    }
    
    
    /**
     * @param timeString A string in 'yy/MM/dd HH:mm' format
     * 
     * @return HHmm format with out the colon, or the input if it can not be parsed
     */
    public static String convertToDirtyTimeStringIfNeccessary(String timeString) {
        String returnMe = timeString;
        
        Date d = null;
        
        boolean ok = true;
        
        try {
            DateFormat df = new SimpleDateFormat(Constants.DATE_TIME_FORMAT);
            
           d = df.parse(timeString);
            
        }
        catch (Exception e) {
            ok = false;
        }
        
        if (ok) {
            // Hours and minutes in the local time zone, each padded to two digits. For example,
            // "24/05/03 9:05" gives "0905".
            returnMe = new StringBuffer().append(ShowcaseUtil.addZeroToMakeTwoDigitNumberIfNeccessary(Integer.toString(d.getHours()))).append(ShowcaseUtil.addZeroToMakeTwoDigitNumberIfNeccessary(Integer.toString(d.getMinutes()))).toString();
        }
        
        return returnMe;
    }
    
    /**
     * @param timeString A string in HHmm format with out the colon
     * 
     * @return today's date at that time in 'yy/MM/dd HH:mm' format, or the
     * input if it is already in that format
     */
    public static String convertTimeStringIfNeccessary(String timeString) {
        String returnMe = timeString;
        
        
        DateFormat df = null;
        
        boolean ok = true;
        
        try {
            df = new SimpleDateFormat(Constants.DATE_TIME_FORMAT);
            
            df.parse(timeString);
            
        }
        catch (Exception e) {
            ok = false;
        }
        
        if (!ok) {
            Date d = new Date();
            
            // Input not in the full pattern is read as HHmm: characters 0-1 are the hour and 2-3
            // the minute, and anything after is ignored. For example, "0930" gives today at 09:30.
            // Shorter or non-numeric input throws to the caller.
            String hourString = timeString.substring(0, 2);
            //WARN assumes 24 hour clock format is used
            int hourInt = Integer.parseInt(hourString);
            
            String minuteString = timeString.substring(2, 4);
            
            
            
            int minuteInt = Integer.parseInt(minuteString);
            
            
            d.setHours(hourInt);
            d.setMinutes(minuteInt);
            // df is always set here because it is built before parse in the try, so only the parse
            // can have failed.
            returnMe = df.format(d);
        }
        
        return returnMe;
    }
    
}
