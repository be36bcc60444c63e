/*
 * Formats a Date as an English HTTP date in UTC, for example "Wed, 02 Dec 2026 03:04:05 GMT".
 */
package com.melsanor.gateway.internal;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * kong hmac-auth插件读取x-date请求头所用的HTTP日期格式，DateTimeFormatter线程安全
     */
    private final static DateTimeFormatter GMT_FORMATTER =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    public static String getGmtTimeStr(Date date){
        // A null date fails here with NullPointerException.
        return GMT_FORMATTER.format(date.toInstant());
    }
}
