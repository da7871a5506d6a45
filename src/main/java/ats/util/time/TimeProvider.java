/*
 * Static helpers for the current time as a Date or Timestamp, millisecond differences between two
 * instants and null-tolerant Date copies.
 */
package ats.util.time;

import java.sql.Timestamp;
import java.util.Date;

public final class TimeProvider {

    //original utility class
    private TimeProvider() {}

    /*
     * java.sql.Timestamp 相关方法
     * */

    public static Timestamp currentTimestamp() {
        Date date = new Date();
        return new Timestamp(date.getTime());
    }

    /* 返回结束时间减去启动时间后的毫秒数 */
    public static long diffTimestamp(Timestamp beginTime, Timestamp endTime) {
        // The result is negative when endTime comes before beginTime, and a null argument throws
        // NullPointerException.
        return endTime.getTime() - beginTime.getTime();
    }


    /*
     * java.util.Date 相关方法
     * */

    public static Date currentDate() {
        return new Date();
    }

    /* 返回结束时间减去启动时间后的毫秒数 */
    public static long diffDate(Date begin, Date end) {
        return end.getTime() - begin.getTime();
    }

    public static Date cloneDate(Date date) {
        // The clone is independent, so changing it leaves the original alone; null passes through.
        return (date != null) ? (Date) date.clone() : null;
    }

}
