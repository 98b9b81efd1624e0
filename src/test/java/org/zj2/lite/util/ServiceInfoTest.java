/*
 * Tests ServiceInfo's static values. The service name and profile come from a Spring environment
 * once ServiceInfo is registered. The checks also cover debug mode, the host and server id,
 * processor counts, and the root logback level.
 */
package org.zj2.lite.util;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.Level;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class ServiceInfoTest {

    /**
     * The property source is added first so its values win, and refresh is what lets ServiceInfo
     * read them. The values stay readable after the context closes.
     */
    static void start(String name, String profile) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                    Map.of("spring.application.name", name, "spring.profiles.active", profile)));
            context.register(ServiceInfo.class);
            context.refresh();
        }
    }

    @Test
    void serviceFromEnvironment() {
        // The QA entry in "prod,QA" turns debug mode on, while "prod" alone leaves it off.
        start("orders", "prod,QA");
        assertEquals("orders", ServiceInfo.serviceName());
        assertEquals("prod,QA", ServiceInfo.profile());
        assertTrue(ServiceInfo.isDebugMode());
        start("orders", "prod");
        assertFalse(ServiceInfo.isDebugMode());
    }

    @Test
    void serverAndProcessors() {
        assertFalse(ServiceInfo.serverHostname().isEmpty());
        assertFalse(ServiceInfo.serverMachine().isEmpty());
        // The expected id is 13 upper-case letters or digits, a dot, a possibly negative number, a
        // colon and further text; it ends with the hostname unless the hostname exceeds 80
        // characters.
        assertTrue(ServiceInfo.serverId().matches("[0-9A-Z]{13}\\.-?\\d+:.+"), ServiceInfo.serverId());
        assertTrue(ServiceInfo.serverId().endsWith(ServiceInfo.serverHostname()) || ServiceInfo.serverHostname().length() > 80);

        int processors = ServiceInfo.availableProcessors();
        // A power of two has no bits in common with itself minus one, for example 8 & 7 = 0; it
        // must also be at least the JVM's count.
        assertEquals(0, processors & (processors - 1));
        assertTrue(processors >= Runtime.getRuntime().availableProcessors());
        assertEquals(processors * 2, ServiceInfo.availableDoubleProcessors());
        assertEquals(processors * 4, ServiceInfo.availableQuadProcessors());
        assertEquals(processors * 8, ServiceInfo.availableOctupleProcessors());
    }

    @Test
    void readsAndSetsRootLogLevel() {
        Level old = ServiceInfo.logLevel();
        // The old level is restored in finally so later tests keep the level they expect.
        try {
            ServiceInfo.logLevel(Level.WARN);
            assertEquals(Level.WARN, ServiceInfo.logLevel());
        } finally {
            ServiceInfo.logLevel(old);
        }
    }
}
