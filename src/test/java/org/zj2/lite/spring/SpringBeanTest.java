/*
 * Tests InstanceHolder and SpringBean. InstanceHolder asks its supplier once and keeps the result,
 * even null. SpringBean looks a bean up by type or name in the context known to SpringUtil and
 * otherwise uses a supplier.
 */
package org.zj2.lite.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SpringBeanTest {
    static class Greeter {
    }

    @Test
    void holderComputesOnceAndHoldsNull() {
        AtomicInteger calls = new AtomicInteger();
        // The first call yields null and later calls would yield "late"; since calls stays at 1,
        // the null is held.
        InstanceHolder<String> holder = InstanceHolder.of(() -> calls.incrementAndGet() == 1 ? null : "late");
        assertNull(holder.get());
        assertNull(holder.get());
        assertEquals(1, calls.get());
        // setInstance replaces the value, null included, without calling the supplier.
        assertEquals("set", holder.setInstance("set").get());
        assertNull(holder.setInstance(null).get());
        assertEquals(1, calls.get());
    }

    @Test
    void beanByTypeAndNameElseSupplier() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SpringUtil.class, Greeter.class)) {
            Greeter bean = context.getBean(Greeter.class);
            assertSame(bean, SpringBean.of(Greeter.class, Greeter::new).get());
            // This is the name the context gave the nested Greeter class registered directly.
            assertSame(bean, SpringBean.of("springBeanTest.Greeter").get());
            Runnable fallback = () -> { };
            assertSame(fallback, SpringBean.of(Runnable.class, () -> fallback).get());
            assertNull(SpringBean.of("missing").get());
            // With no String[] bean and no supplier, the result is an empty array rather than
            // null.
            assertArrayEquals(new String[0], SpringBean.of(String[].class).get());
        }
        // After the context closes it is cleared, so only the supplier can provide the Greeter.
        new SpringUtil().setApplicationContext(null);
        Greeter made = new Greeter();
        assertSame(made, SpringBean.of(Greeter.class, () -> made).get());
    }
}
