/*
 * Converts between Date, LocalDate and LocalDateTime in the system default zone, and parses date
 * text leniently.
 */
package org.zj2.lite.common.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具, 使用系统默认时区
 */
public class DateUtil {
    /**
     * 解析 yyyy-MM-dd, yyyy-MM-dd HH:mm:ss 或 ISO 格式的日期时间, 空白返回 null
     */
    public static Date parseAsDate(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String text = value.trim();
        // Ten characters means a date-only value, which becomes midnight. Longer text has its
        // space turned into T, so yyyy-MM-dd HH:mm:ss parses as an ISO local date-time, while text
        // with an offset throws DateTimeParseException.
        return text.length() == 10 ? ofDate(LocalDate.parse(text)) : ofDate(LocalDateTime.parse(text.replace(' ', 'T')));
    }

    public static Date ofDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date ofDate(LocalDate date) {
        return ofDate(date.atStartOfDay());
    }

    public static LocalDateTime of(Date date) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    public static LocalDate ofLocalDate(Date date) {
        return of(date).toLocalDate();
    }
}
