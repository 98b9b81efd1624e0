/*
 * Tests ErrUtil's compact stack text and class-name shortening, and the ServiceError values its
 * factories build with their status codes.
 */
package org.zj2.lite.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.zj2.lite.common.data.result.Result;
import org.zj2.lite.common.data.result.ServiceError;
import org.zj2.lite.util.collection.DynamicArray;

class ErrUtilTest {

    @Test
    void compactStackOfErrorAndCauses() {
        Throwable error = new IllegalStateException("outer", new IllegalArgumentException("inner"));
        // Expected layout: the class and message, then " - " lines of class#method:, a line
        // starting "sys.stack[", and each cause after "Cause by:".
        String text = ErrUtil.buildErrorStackStr(error);
        assertTrue(text.startsWith("java.lang.IllegalStateException: outer\n - org.zj2.lite.util.ErrUtilTest#compactStackOfErrorAndCauses:"), text);
        assertTrue(text.contains("\n - sys.stack["), text);
        assertTrue(text.contains("\nCause by: java.lang.IllegalArgumentException: inner\n - "), text);

        // A limit of 60 cuts the text to exactly 60 characters, ending in "...".
        String cut = ErrUtil.buildErrorStackStr(error, 60);
        assertEquals(60, cut.length());
        assertTrue(cut.endsWith("..."));
        assertEquals("", ErrUtil.buildErrorStackStr(null));

        // Package segments before the last become their first letter. The last segment and the
        // simple name stay whole, and a name as short as org.zj2.lite.util.ErrUtil comes back
        // unchanged.
        assertEquals("o.z.l.u.collection.DynamicArray", ErrUtil.getTinyClassName(DynamicArray.class.getName()));
        assertEquals("o.z.l.c.d.result.ServiceError", ErrUtil.getTinyClassName(ServiceError.class.getName()));
        assertEquals("org.zj2.lite.util.ErrUtil", ErrUtil.getTinyClassName("org.zj2.lite.util.ErrUtil"));
    }

    @Test
    void serviceErrorsCarryStatusAndFormattedMessage() {
        // Each {} takes the next argument in turn, giving "bad 1 of x", and the status is 400.
        ServiceError error = ErrUtil.failure("bad {} of {}", 1, "x");
        assertFalse(error.isSuccess());
        assertEquals(400, error.getStatus());
        assertEquals("bad 1 of x", error.getMessage());
        assertFalse(error.isStack());
        // Because isStack is false, the stack text is only the class name and message.
        assertEquals(ServiceError.class.getName() + ": bad 1 of x", ErrUtil.buildErrorStackStr(error));
        assertEquals("a b c d e f", ErrUtil.failure("{} {} {} {} {} {}", "a", "b", "c", "d", "e", "f").getMsg());
        // With no arguments the {} stays in the message as written.
        assertEquals("plain {}", ErrUtil.failure("plain {}").getMsg());

        assertEquals(401, ErrUtil.unAuthentication("login").getStatus());
        ServiceError denied = ErrUtil.unAuthority("denied");
        assertEquals(403, denied.getStatus());
        assertEquals("denied", denied.getMessage());

        // failure(Result) takes over the status 400 and the already formatted message.
        Result result = new RBuilder().fail("field {} is empty", "name").build();
        ServiceError copied = ErrUtil.failure(result);
        assertEquals(400, copied.getStatus());
        assertEquals("field name is empty", copied.getMsg());
    }
}
