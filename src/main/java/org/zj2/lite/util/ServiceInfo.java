/*
 * Exposes process-wide service facts through static accessors: application name, active profile
 * and a debug flag derived from it, processor counts scaled by powers of two, host name, a machine
 * tag and a server id. Name and profile stay null until Spring calls setEnvironment on a
 * ServiceInfo bean. Host facts are computed in the ServerInfoHolder static initializer on first
 * access to its fields, which the protected setters also trigger before overwriting a value. The
 * logLevel pair acts on the root logger only when Logback is the SLF4J backend.
 */
package org.zj2.lite.util;

import ch.qos.logback.classic.Level;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.util.DigestUtils;
import org.zj2.lite.common.util.NumUtil;

public class ServiceInfo implements EnvironmentAware {
    /**
     * Matched as case-insensitive substrings of the profile, so "preprod" or "dev,local" turns
     * debug mode on.
     */
    private static final String[] DEBUG_MODES = {"dev", "qa", "test", "pre", "local", "debug"};

    private static String serviceName;
    private static String profile;
    private static boolean debugMode;

    /**
     * The processor count is raised to at least 1 before NumUtil.plus.ceilPower2; the larger
     * variants are that result shifted left by one, two and three bits, that is times 2, 4 and 8.
     */
    private static final int AVAILABLE_PROCESSORS = NumUtil.plus.ceilPower2(Math.max(Runtime.getRuntime().availableProcessors(), 1));
    private static final int AVAILABLE_DOUBLE_PROCESSORS = AVAILABLE_PROCESSORS << 1;
    private static final int AVAILABLE_QUAD_PROCESSORS = AVAILABLE_DOUBLE_PROCESSORS << 1;
    private static final int AVAILABLE_OCTUPLE_PROCESSORS = AVAILABLE_QUAD_PROCESSORS << 1;

    @Override
    public void setEnvironment(Environment environment) {
        // Missing properties become empty strings rather than null.
        serviceName = environment.getProperty("spring.application.name", "");
        profile = environment.getProperty("spring.profiles.active", "");
        debugMode = StringUtils.containsAnyIgnoreCase(profile, DEBUG_MODES);
    }

    private static final class ServerInfoHolder {
        private static String serverHostname;
        private static String serverId;
        private static String serverMachine;

        static {
            try {
                serverHostname = InetAddress.getLocalHost().getHostName();
            } catch (Throwable ignored) {
                serverHostname = "UNKNOWN_HOST";
            }
            try {
                // Concatenates the hardware addresses of every interface address in enumeration
                // order and hashes them, so the tag depends on the host's network hardware rather
                // than on run time.
                final ByteArrayOutputStream out = new ByteArrayOutputStream(256);
                final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    final NetworkInterface networkInterface = en.nextElement();
                    final List<InterfaceAddress> addresses = networkInterface.getInterfaceAddresses();
                    for (final InterfaceAddress addr : addresses) {
                        final InetAddress ip = addr.getAddress();
                        final NetworkInterface network = NetworkInterface.getByInetAddress(ip);
                        final byte[] address = network.getHardwareAddress();
                        if (address != null) {
                            out.write(address);
                        }
                    }
                }
                // Arrays.hashCode of the MD5 bytes is masked to 32 unsigned bits, then written in
                // upper-case base 36; the largest value, 4294967295, becomes "1Z141Z3", so the tag
                // has at most seven characters.
                final long hash = Arrays.hashCode(DigestUtils.md5Digest(out.toByteArray())) & 0XFFFFFFFFL;
                serverMachine = StringUtils.upperCase(Long.toString(hash, 36));
            } catch (Throwable ignored) {
                // Any failure in the enumeration falls back to a tag built from the low 32 bits of
                // nanoTime, which differs between runs.
                serverMachine = StringUtils.upperCase(Long.toString(System.nanoTime() & 0XFFFFFFFFL, 36));
            }
            final long time = System.currentTimeMillis();
            final StringBuilder sb = new StringBuilder(128);
            // Layout: millisecond time in base 36 padded to at least nine chars, then four base-36
            // chars from the low 20 bits of nanoTime (at most 1048575, which fits in four digits),
            // a dot, the machine tag's signed hashCode, a colon and at most the first 80 chars of
            // the host name.
            sb.append(StringUtils.leftPad(StringUtils.upperCase(Long.toString(time, 36)), 9, '0'));
            sb.append(StringUtils.leftPad(StringUtils.upperCase(Long.toString(System.nanoTime() & 0XFFFFFL, 36)), 4, '0'));
            sb.append('.');
            sb.append(serverMachine.hashCode());
            sb.append(':');
            sb.append(StringUtils.substring(serverHostname, 0, 80));
            serverId = sb.toString();
        }
    }

    public static int availableProcessors() {
        return AVAILABLE_PROCESSORS;
    }

    public static int availableDoubleProcessors() {
        return AVAILABLE_DOUBLE_PROCESSORS;
    }

    public static int availableQuadProcessors() {
        return AVAILABLE_QUAD_PROCESSORS;
    }

    public static int availableOctupleProcessors() {
        return AVAILABLE_OCTUPLE_PROCESSORS;
    }

    public static String serverMachine() {
        return ServerInfoHolder.serverMachine;
    }

    public static String serverHostname() {
        return ServerInfoHolder.serverHostname;
    }

    public static String serviceName() {
        return serviceName;
    }

    public static String profile() {
        return profile;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static String serverId() {
        return ServerInfoHolder.serverId;
    }

    public static Level logLevel() {
        final Logger logger = LoggerFactory.getLogger("ROOT");
        if (logger instanceof ch.qos.logback.classic.Logger) {
            return ((ch.qos.logback.classic.Logger) logger).getLevel();
        }
        return Level.INFO;
    }

    public static void logLevel(Level level) {
        final Logger logger = LoggerFactory.getLogger("ROOT");
        if (logger instanceof ch.qos.logback.classic.Logger) {
            ((ch.qos.logback.classic.Logger) logger).setLevel(level);
        }
    }

    protected static void setServerId(String serverId) {
        ServerInfoHolder.serverId = StringUtils.defaultString(serverId);
    }

    protected static void setServerMachine(String serverMachine) {
        ServerInfoHolder.serverMachine = StringUtils.defaultString(serverMachine);
    }

    protected static void setServiceName(String serviceName) {
        ServiceInfo.serviceName = StringUtils.defaultString(serviceName);
    }

}
