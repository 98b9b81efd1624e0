/*
 * Checks the business loggers by attaching a logback ListAppender to the biz.test logger and
 * comparing the captured lines with expected text. One test covers DefLogger tags and levels. The
 * other covers a subclass of AbstractBizLogger that records which messages reach its repository.
 */
package org.zj2.lite.helper;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class BizLoggerTest {
    /**
     * Cast to logback's Logger, the type used here to add appenders and set levels.
     */
    final Logger logger = (Logger) LoggerFactory.getLogger("biz.test");
    final ListAppender<ILoggingEvent> appender = new ListAppender<>();

    @BeforeEach
    void attach() {
        // A ListAppender records nothing until it is started.
        appender.start();
        logger.addAppender(appender);
        // Setting INFO drops the debug call in the first test.
        logger.setLevel(Level.INFO);
    }

    @AfterEach
    void detach() {
        logger.detachAppender(appender);
    }

    List<String> lines() {
        List<String> lines = new ArrayList<>();
        // Each line is the level followed by the formatted message, for example INFO order-paid 3
        // of 5.
        appender.list.forEach(e -> lines.add(e.getLevel() + " " + e.getFormattedMessage()));
        return lines;
    }

    @Test
    void defLoggerTagsMessages() {
        DefLogger log = new DefLogger("biz.test").tag("order");
        log.info("paid {} of {}", 3, "5");
        log.warn(true, "late");
        log.error(new IllegalStateException(), "failed {}", 7);
        log.debug("hidden {}", 1);
        new DefLogger("biz.test").info("untagged");
        // The expected lines show the tag prefixing each message as order-.
        assertEquals(List.of("INFO order-paid 3 of 5", "WARN order-late", "ERROR order-failed 7", "INFO untagged"), lines());
    }

    static class RepoLogger extends AbstractBizLogger<RepoLogger> {
        final List<String> repo = new ArrayList<>();

        @Override
        protected String buildMsg(String message) {
            return "[biz] " + message;
        }

        @Override
        protected void addRepo(boolean async, String traceId, String level, String msg, Throwable e) {
            // Records the level, message, async flag and any exception message, for example ERROR
            // d true x.
            repo.add(level + " " + msg + " " + async + (e == null ? "" : " " + e.getMessage()));
        }
    }

    @Test
    void levelsThatReachTheRepository() {
        RepoLogger log = new RepoLogger().logger(logger);
        log.info("a {}", 1);
        log.warn("b");
        log.error("c {}", 2);
        log.error(new IllegalStateException("x"), "d");
        log.info(true, "e");
        log.repoInfo(true).repoWarn(true).repoError(false).async(false);
        log.info("f");
        log.warn("g");
        log.error("h");
        // The test expects that, by default, only errors and the info call flagged true reach the
        // repository. After the switches, info and warn reach it and error does not, each with
        // async false.
        assertEquals(List.of("ERROR c 2 true", "ERROR d true x", "INFO e true", "INFO f false", "WARN g false"), log.repo);
        assertEquals("INFO [biz] a 1", lines().get(0));
        // The test expects all eight calls to reach the appender, since every level used is INFO
        // or above.
        assertEquals(8, lines().size());
    }
}
