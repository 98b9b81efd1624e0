/*
 * Number helpers: power-of-two and multiple rounding for positive ints, plus lenient parsing and
 * plain-text output of numbers.
 */
package org.zj2.lite.common.util;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.NumberUtils;

/**
 * 数字工具
 */
public class NumUtil {
    /**
     * 正整数运算
     */
    public static final Plus plus = new Plus();

    public static final class Plus {
        private Plus() {
        }

        /**
         * 不小于 n 的最小 2 的幂次, 至少为 1
         */
        public int ceilPower2(int n) {
            // For n=5, highestOneBit(4) is 4, which shifts to 8; n=8 also gives 8. Above 2^30 the
            // shift overflows to Integer.MIN_VALUE.
            return n <= 1 ? 1 : Integer.highestOneBit(n - 1) << 1;
        }

        /**
         * 不小于 n 的最小 m 的倍数
         */
        public int ceilMultipleOf(int n, int m) {
            // For n=10 and m=4, 13/4 is 3, and 3 times 4 gives 12; n+m-1 can overflow when n is
            // near Integer.MAX_VALUE.
            return (n + m - 1) / m * m;
        }
    }

    /**
     * 解析为指定的数字类型, 空白返回 null
     */
    public static <T extends Number> T parse(Class<T> type, String value) {
        return StringUtils.isBlank(value) ? null : NumberUtils.parseNumber(value.trim(), type);
    }

    public static BigDecimal parse(String value) {
        return parse(BigDecimal.class, value);
    }

    public static BigDecimal of(Number value) {
        // Going through toString keeps a Double 0.1 as 0.1 rather than its full binary expansion.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    /**
     * 数字转字符串 (不使用科学计数法)
     */
    public static String toStr(Number value) {
        return of(value).toPlainString();
    }
}
