/*
 * Formats Unix timestamps, in seconds, into diary and chat labels, and builds timestamped media
 * file names, all in the device's default time zone. getDiaryTime and getDiaryDateTime compare the
 * target date with today and with yesterday to choose between a bare time, a yesterday label, or a
 * numeric date.
 */
package com.evlevo.m6park.utils;

import android.content.Context;

import com.evlevo.m6park.COM;
import com.evlevo.m6park.R;
import com.evlevo.m6park.types.DiaryDateTime;

import java.util.Calendar;
import java.util.TimeZone;

public class TimeUtils {
    /**
     * Pads to at least two digits: 7 gives "07", while 123 stays "123".
     */
    public static String twoZeroPre(int value){
        String result = String.format("%02d", value);
        return  result;
    }

    /**
     * The name is year_month_day_hour_minute_second_rand.jpg. The month is zero-based, so March
     * gives 2, and the fields are unpadded, so minute 7 gives "7". rand is 0 to 9, so two names
     * made in the same second match one time in ten.
     */
    public static String createCameraPhotoFileNameByDate() {
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeZone(TimeZone.getDefault());
        nowCal.setTimeInMillis(System.currentTimeMillis());

        int Y = nowCal.get(Calendar.YEAR);
        int M = nowCal.get(Calendar.MONTH);
        int D = nowCal.get(Calendar.DATE);
        int H = nowCal.get(Calendar.HOUR_OF_DAY);
        int Min = nowCal.get(Calendar.MINUTE);
        int S = nowCal.get(Calendar.SECOND);
        int rand = (int)(Math.random()*10);

        return Y + "_" + M + "_" + D + "_" + H + "_" + Min + "_" + S + "_"+rand+".jpg";
    }

    public static String createAudioFileNameByDate(){
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeZone(TimeZone.getDefault());
        nowCal.setTimeInMillis(System.currentTimeMillis());

        int Y = nowCal.get(Calendar.YEAR);
        int M = nowCal.get(Calendar.MONTH);
        int D = nowCal.get(Calendar.DATE);
        int H = nowCal.get(Calendar.HOUR_OF_DAY);
        int Min = nowCal.get(Calendar.MINUTE);
        int S = nowCal.get(Calendar.SECOND);
        int rand = (int)(Math.random()*10);

        return Y + "_" + M + "_" + D + "_" + H + "_" + Min + "_" + S + "_"+rand+".amr";
    }

    /**
     * Parses the seconds string with COM.getInt and formats it like the int overload.
     */
    public static String getDiaryTime(Context context, String TimeS){
        int ts = COM.getInt(TimeS);

        return getDiaryTime(context, ts);
    }

    /**
     * Today gives "HH:mm", the day before gives the yesterday label plus the time, and any other
     * day, including a future day, gives "yyyy-MM-dd HH:mm". A null context uses the literal
     * "yesterday".
     */
    public static String getDiaryTime(Context context, int TimeS){
        Calendar targetCal = Calendar.getInstance();
        targetCal.setTimeZone(TimeZone.getDefault());
        // Multiplying by 1000L in long avoids int overflow, which int seconds times 1000 would
        // cause for any current timestamp.
        targetCal.setTimeInMillis(TimeS*1000L);

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeZone(TimeZone.getDefault());
        nowCal.setTimeInMillis(System.currentTimeMillis());

        int Y = targetCal.get(Calendar.YEAR);
        int M = targetCal.get(Calendar.MONTH);
        int D = targetCal.get(Calendar.DATE);

        int Y1 = nowCal.get(Calendar.YEAR);
        int M1 = nowCal.get(Calendar.MONTH);
        int D1 = nowCal.get(Calendar.DATE);

        String result = twoZeroPre(targetCal.get(Calendar.HOUR_OF_DAY)) + ":"+twoZeroPre(targetCal.get(Calendar.MINUTE));
        // When year or month differ, yesterday can still match across a month edge. Example: now
        // is day 1, so DATE is set to 0, which the lenient Calendar rolls to the last day of the
        // previous month; a target on that day then matches.
        if(Y != Y1 || M != M1){
            // move "now" back one day to test for yesterday
            nowCal.set(Calendar.DATE, D1-1);

            Y1 = nowCal.get(Calendar.YEAR);
            M1 = nowCal.get(Calendar.MONTH);
            D1 = nowCal.get(Calendar.DATE);

            if (Y == Y1 && M == M1 && D == D1) {
                if (context != null) {
                    result = context.getResources().getString(R.string.yesterday) + " " + result;
                } else {
                    result = "yesterday " + result;
                }
            } else {
                result = targetCal.get(Calendar.YEAR) + "-"
                        + twoZeroPre(targetCal.get(Calendar.MONTH) + 1) + "-"
                        + twoZeroPre(targetCal.get(Calendar.DATE)) + " " + result;
            }
        } else {
            // Same month and a different day: steps "now" back one day to check for yesterday; the
            // same day keeps the bare time.
            if(D != D1){
                nowCal.set(Calendar.DATE, D1-1);

                Y1 = nowCal.get(Calendar.YEAR);
                M1 = nowCal.get(Calendar.MONTH);
                D1 = nowCal.get(Calendar.DATE);

                if(Y == Y1 && M == M1 && D == D1){
                    if(context != null){
                        result = context.getResources().getString(R.string.yesterday) + " " + result;
                    } else {
                        result = "yesterday " + result;
                    }
                } else {
                    result =  targetCal.get(Calendar.YEAR)+"-"+ twoZeroPre(targetCal.get(Calendar.MONTH)+1)+ "-" + twoZeroPre(targetCal.get(Calendar.DATE)) +" "+result;
                }
            }
        }

        return result;
    }

    /**
     * Splits the label into date and time. The date is the yesterday label or "MM-dd" without a
     * year, and unlike getDiaryTime, today also gets an "MM-dd" date. A null context returns an
     * empty DiaryDateTime.
     */
    public static DiaryDateTime getDiaryDateTime(Context context, int TimeS){
        DiaryDateTime diaryDateTime = new DiaryDateTime();
        if(context == null){
            return diaryDateTime;
        }

        Calendar targetCal = Calendar.getInstance();
        targetCal.setTimeZone(TimeZone.getDefault());
        targetCal.setTimeInMillis(TimeS*1000L);

        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeZone(TimeZone.getDefault());
        nowCal.setTimeInMillis(System.currentTimeMillis());

        int Y = targetCal.get(Calendar.YEAR);
        int M = targetCal.get(Calendar.MONTH);
        int D = targetCal.get(Calendar.DATE);

        int Y1 = nowCal.get(Calendar.YEAR);
        int M1 = nowCal.get(Calendar.MONTH);
        int D1 = nowCal.get(Calendar.DATE);

        String time = twoZeroPre(targetCal.get(Calendar.HOUR_OF_DAY)) + ":"+twoZeroPre(targetCal.get(Calendar.MINUTE));
        if(Y != Y1 || M != M1) {
            nowCal.set(Calendar.DATE, D1 - 1);

            Y1 = nowCal.get(Calendar.YEAR);
            M1 = nowCal.get(Calendar.MONTH);
            D1 = nowCal.get(Calendar.DATE);

            if (Y == Y1 && M == M1 && D == D1) {
                diaryDateTime.time = time;
                diaryDateTime.date = context.getResources().getString(R.string.yesterday);
                return diaryDateTime;
            }
        }else {
            if(D != D1){
                nowCal.set(Calendar.DATE, D1-1);

                Y1 = nowCal.get(Calendar.YEAR);
                M1 = nowCal.get(Calendar.MONTH);
                D1 = nowCal.get(Calendar.DATE);

                if(Y == Y1 && M == M1 && D == D1){
                    diaryDateTime.time = time;
                    diaryDateTime.date = context.getResources().getString(R.string.yesterday);
                    return diaryDateTime;
                }
            }
        }
        diaryDateTime.time = time;
        diaryDateTime.date = twoZeroPre(targetCal.get(Calendar.MONTH)+1)+ "-" + twoZeroPre(targetCal.get(Calendar.DATE));

        return diaryDateTime;
    }

    /**
     * month is zero-based as in Calendar. Only year, month and day are set, so the hour, minute
     * and second come from the current time. Returns seconds.
     */
    public static long getTimeS(int year, int month, int day){
        Calendar targetCal = Calendar.getInstance();
        targetCal.setTimeZone(TimeZone.getDefault());
        targetCal.set(year, month, day);

        long ts = targetCal.getTimeInMillis()/1000;

        return ts;
    }

    /**
     * ts is in seconds; ts*1000 is computed in long, so it cannot overflow for any seconds value a
     * date can take.
     */
    public static int getYear(long ts) {
        Calendar targetCal = Calendar.getInstance();
        targetCal.setTimeZone(TimeZone.getDefault());
        targetCal.setTimeInMillis(ts*1000);

        int result = targetCal.get(Calendar.YEAR);
        return result;
    }
}
