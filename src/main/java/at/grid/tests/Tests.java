/*
 * Parses one fixed timestamp in five time zones and prints each result. TimeZone.getTimeZone
 * returns GMT for IDs it does not recognize, such as CEST and UTC+1, so those lines match the UTC
 * one, while GMT+1 is a valid custom offset.
 */
package at.grid.tests;

import at.grid.util.Util;

import java.text.ParseException;
import java.util.TimeZone;

public class Tests {
    public static void main(String[] args) throws ParseException {
        TimeZone tzEurope = TimeZone.getTimeZone("CET");
        TimeZone tzEuropeSummer = TimeZone.getTimeZone("CEST");
        TimeZone tzGMT = TimeZone.getTimeZone("UTC");
        TimeZone tzGMTp1 = TimeZone.getTimeZone("UTC+1");
        TimeZone tzGMTp1c = TimeZone.getTimeZone("GMT+1");
        
        String format = "yyyyMMddHHmmss";
        
        String date = "20170702000000";
        System.out.println(date + " -> " + Util.parseDate(date, format, tzEurope));
        System.out.println(date + " -> " + Util.parseDate(date, format, tzEuropeSummer));
        
        System.out.println(date + " -> " + Util.parseDate(date, format, tzGMT));
        System.out.println(date + " -> " + Util.parseDate(date, format, tzGMTp1));
        System.out.println(date + " -> " + Util.parseDate(date, format, tzGMTp1c));
    }
}
