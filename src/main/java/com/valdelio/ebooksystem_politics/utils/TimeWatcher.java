/*
 * Measures elapsed wall-clock time between start() and stop() using two Date stamps, and reports
 * it in milliseconds or as a text breakdown. Construction sets both stamps to the same instant, so
 * the span reads 0 until the calls are made. stop() must follow start() for a non-negative result.
 */
package com.valdelio.ebooksystem_politics.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeWatcher {
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private Date beginTime = null;
    private Date endTime = null;

    public TimeWatcher() {
        this.beginTime = new Date();
        this.endTime = this.beginTime;
    }

    public boolean start()//begin watch
    {
        this.beginTime = new Date();//计时开始
        return true;
    }

    public boolean stop()//end watch
    {
        endTime = new Date();
        return true;// 计时结束
    }

    /**
     * Returns endTime minus beginTime in milliseconds; -1 is returned only if the subtraction
     * throws.
     */
    public long timeSpanMs()//get time span
    {
        long timeSpan = -1;

        try {
            timeSpan = (endTime.getTime() - beginTime.getTime());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return timeSpan;
    }

    /**
     * Splits the span into days, hours, minutes, seconds and milliseconds by removing each larger
     * unit in turn. For example, 90061001 ms gives 1, 1, 1, 1 and 1. A negative span yields null.
     */
    public String timeSpanStr()//get time span string
    {
        String retStr = null;
        try {
            long timeSpanMs = timeSpanMs();
            if (timeSpanMs >= 0) {
                long day = timeSpanMs / (24 * 60 * 60 * 1000);
                long hour = (timeSpanMs / (60 * 60 * 1000) - day * 24);
                long min = ((timeSpanMs / (60 * 1000)) - day * 24 * 60 - hour * 60);
                long s = (timeSpanMs / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);
                long ms = (timeSpanMs - day * 24 * 60 * 60 * 1000 - hour * 60 * 60 * 1000 - min * 60 * 1000 - s * 1000);
                retStr = "" + day + "天" + hour + "小时" + min + "分" + s + "秒" + ms + "毫秒";//输出结果
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retStr;
    }
}
