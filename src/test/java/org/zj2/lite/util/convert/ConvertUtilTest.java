/*
 * Checks ConvertUtil.convert(value, targetType) across string parsing, numeric widening and
 * narrowing, round trips between the date and time types, and converters added with register. The
 * expected rules are that strings are trimmed, blank or empty strings give null, malformed numbers
 * throw NumberFormatException, and a missing converter gives null instead of an error. A value
 * that already fits the target comes back as the same instance. A later register for the same
 * source and target pair takes the place of the earlier one.
 */
package org.zj2.lite.util.convert;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ConvertUtilTest {

    @Test
    void convertsStrings() {
        // Surrounding spaces are trimmed before parsing, and the primitive int.class target is
        // handled like Integer.class.
        assertEquals(12, ConvertUtil.convert(" 12 ", Integer.class));
        assertEquals(12, ConvertUtil.convert("12", int.class));
        assertEquals((byte) 7, ConvertUtil.convert("7", Byte.class));
        assertEquals(2.5d, ConvertUtil.convert("2.5", Double.class));
        // A blank string yields null instead of a parse error; the empty string for Date on the
        // last line of this test behaves the same.
        assertNull(ConvertUtil.convert(" ", Long.class));
        assertEquals(new BigDecimal("1.50"), ConvertUtil.convert("1.50", BigDecimal.class));
        assertEquals(new BigInteger("123456789012345678901"), ConvertUtil.convert("123456789012345678901", BigInteger.class));
        assertEquals(true, ConvertUtil.convert("true", Boolean.class));
        // Any text other than a true value yields false here, not an exception.
        assertEquals(false, ConvertUtil.convert("no", Boolean.class));
        assertThrows(NumberFormatException.class, () -> ConvertUtil.convert("x", Integer.class));

        LocalDateTime time = LocalDateTime.of(2024, 1, 2, 3, 4, 5);
        // Text with a space and text with an ISO "T" separator are both accepted; the value is
        // parsed to a Date and then turned back into the same LocalDateTime.
        assertEquals(time, ConvertUtil.convert(ConvertUtil.convert("2024-01-02 03:04:05", Date.class), LocalDateTime.class));
        assertEquals(time, ConvertUtil.convert("2024-01-02T03:04:05", Timestamp.class).toLocalDateTime());
        assertEquals(LocalDate.of(2024, 1, 2), ConvertUtil.convert("2024-01-02", java.sql.Date.class).toLocalDate());
        assertNull(ConvertUtil.convert("", Date.class));
    }

    @Test
    void convertsNumbersAndDates() {
        // A fractional double is truncated toward zero, so 3.9 becomes 3, not 4.
        assertEquals(3, ConvertUtil.convert(3.9d, Integer.class));
        assertEquals(7L, ConvertUtil.convert(7, Long.class));
        assertEquals(2.5f, ConvertUtil.convert(new BigDecimal("2.5"), Float.class));
        // The result is plain notation: 1E+3 becomes "1000", not scientific form.
        assertEquals("1000", ConvertUtil.convert(new BigDecimal("1E+3"), String.class));
        assertEquals("12", ConvertUtil.convert(12L, String.class));
        // The expected value is BigDecimal("0.1") with scale 1, the short decimal form of the
        // double, and BigDecimal.equals compares scale as well as value.
        assertEquals(new BigDecimal("0.1"), ConvertUtil.convert(0.1d, BigDecimal.class));

        LocalDateTime time = LocalDateTime.of(2023, 5, 6, 7, 8, 9);
        // Each round trip through Date, Timestamp or java.sql.Date must give back the starting
        // value exactly, down to the second or the day.
        Date date = ConvertUtil.convert(time, Date.class);
        assertEquals(time, ConvertUtil.convert(date, LocalDateTime.class));
        assertEquals(time, ConvertUtil.convert(new Timestamp(date.getTime()), LocalDateTime.class));
        LocalDate day = LocalDate.of(2023, 5, 6);
        assertEquals(day, ConvertUtil.convert(ConvertUtil.convert(day, Date.class), LocalDate.class));
        assertEquals(day, ConvertUtil.convert(new java.sql.Date(date.getTime()), LocalDate.class));
    }

    /**
     * Target type with no built-in conversion, so it only converts through a registered converter.
     */
    static class Named {
        final String name;

        Named(String name) {
            this.name = name;
        }
    }

    @Test
    void findsRegisteredConverterForSubtypeAndNullWithoutOne() {
        // The converter is registered for CharSequence, and both StringBuilder and String reach it
        // as subtypes of that source.
        ConvertUtil.register(v -> new Named(v.toString()), CharSequence.class, Named.class);
        assertEquals("sb", ConvertUtil.convert(new StringBuilder("sb"), Named.class).name);
        assertEquals("s", ConvertUtil.convert("s", Named.class).name);
        // Integer is not a CharSequence and Object has no conversion to Integer, so both return
        // null; a null input also returns null.
        assertNull(ConvertUtil.convert(1, Named.class));
        assertNull(ConvertUtil.convert(new Object(), Integer.class));
        assertNull(ConvertUtil.convert(null, Integer.class));
        Object same = new Object();
        // Object.class already fits any value, so the input itself is returned without copying.
        assertSame(same, ConvertUtil.convert(same, Object.class));

        // Registering again for the same pair replaces the first converter for both subtypes.
        ConvertUtil.register(v -> new Named("new " + v), CharSequence.class, Named.class);
        assertEquals("new sb", ConvertUtil.convert(new StringBuilder("sb"), Named.class).name);
        assertEquals("new s", ConvertUtil.convert("s", Named.class).name);
    }
}
