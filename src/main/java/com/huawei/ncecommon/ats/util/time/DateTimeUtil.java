/*
 * Time helpers built on the 17-digit pattern yyyyMMddHHmmssSSS. File names are turned into
 * timestamps by deleting every non-digit character and parsing what remains. That supports
 * measuring how many minutes ago a name's timestamp was and ordering two names by their
 * timestamps. A parse failure is logged and returns 0 instead of throwing. A per-thread formatter
 * serves the current time, and the other methods build their own formatters.
 */
package com.huawei.ncecommon.ats.util.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述 时间工具类
 * 
 */
public final class DateTimeUtil
{
    
    /**
     * Year, month, day, hour, minute, second and millisecond, giving 17 digits with no separators.
     */
    private static final String SIMPLE_TIME_FORMAT = "yyyyMMddHHmmssSSS";
    
    private static final String NORMAL_DB_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DateTimeUtil.class);
    
    // 非数字正则表达式
    private static final String NON_NUM_REGX = "[^0-9]";
    
    // 1分钟有60000毫秒
    private static final int MILLISECONDS_ONE_MINUTE = 60000;
    
    private DateTimeUtil()
    {
    }
    
    // 格式化类SimpleDateFormat，每个线程单独创建
    private static final ThreadLocal<SimpleDateFormat> SIMPLE_DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat(SIMPLE_TIME_FORMAT, Locale.ENGLISH));
    
    /**
     * 获取时间
     *
     * @return 时间
     */
    public static String getCurrentTimestamp()
    {
        return SIMPLE_DATE_FORMAT.get().format(new Date());
    }
    
    /**
     * @Title 获取当前的文件已存在的时间 (单位分钟)
     * @Param fileName
     * @return long
     */
    public static long getExistedTimeSeconds(String fileName)
    {
        try
        {
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat(SIMPLE_TIME_FORMAT, Locale.ENGLISH);
            String time1 = getTimestampFromFileName(fileName);
            // The current timestamp is already all digits, so stripping it changes nothing.
            String time2 = getTimestampFromFileName(getCurrentTimestamp());
            // An empty or unparsable digit string throws ParseException, which leads to the 0
            // return.
            Date createdTime = simpleDateFormat.parse(time1);
            Date nowDate = simpleDateFormat.parse(time2);
            return Math.abs(nowDate.getTime() - createdTime.getTime()) / MILLISECONDS_ONE_MINUTE;
            
        }
        catch (ParseException e)
        {
            LOGGER.error("[SYNC-L]getTimeIntervalInMilliSeconds catch ParseException", e);
            return 0L;
        }
    }
    
    /**
     * 比较时间的大小
     *
     * @param name1
     *            String
     * @param name2
     *            String
     * @return int
     */
    static int getTimeIntervalForCompare(String name1, String name2)
    {
        try
        {
            SimpleDateFormat simpleDateFormat =
                    new SimpleDateFormat(SIMPLE_TIME_FORMAT, Locale.ENGLISH);
            String time1 = getTimestampFromFileName(name1);
            String time2 = getTimestampFromFileName(name2);
            Date date1 = simpleDateFormat.parse(time1);
            Date date2 = simpleDateFormat.parse(time2);
            // Only the sign of the difference is returned (-1, 0 or 1), so callers can order names
            // by it.
            long interval = date1.getTime() - date2.getTime();
            if (interval < 0)
            {
                return -1;
            }
            else if (interval > 0)
            {
                return 1;
            }
            return 0;
            
        }
        catch (ParseException e)
        {
            // A parse failure falls through to 0, the same value as equal timestamps.
            LOGGER.error("[SYNC-L]findToDeleteFiles catch exception.", e);
        }
        return 0;
    }
    
    /**
     * 获取文件名中的时间戳
     *
     * @param fileName
     *            String
     * @return 时间戳
     */
    private static String getTimestampFromFileName(String fileName)
    {
        // Returning "" on null or empty input makes the caller's parse fail, which is then handled
        // there.
        if (StringUtils.isEmpty(fileName))
        {
            LOGGER.error("[SYNC-L]The file name is empty.");
            return "";
        }
        Pattern nonNumPattern = Pattern.compile(NON_NUM_REGX);
        Matcher matcher = nonNumPattern.matcher(fileName);
        return matcher.replaceAll("").trim();
    }
    
    /**
     * A new formatter per call keeps it thread-safe at the cost of one allocation each time.
     */
    public static String getDBNormalFormat(Date date)
    {
        return new SimpleDateFormat(NORMAL_DB_TIME_FORMAT, Locale.ENGLISH).format(date);
    }
    
}
