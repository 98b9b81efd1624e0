/*
 * Tests chains built by BizHandlerUtil and ChainBizHandler. The chains hold validators, void
 * handlers, response handlers, context builders and nested sub chains, together with the
 * interception and return signals, errors a chain may ignore, handlers named by class and handlers
 * run by a registered executor. Step handlers append their names to the shared trace in the order
 * they run. The run helper clears that trace, appends a Completed listener, runs the chain on a
 * null context and reports the handled flag, the trace and whether the listener saw an
 * interception.
 */
package org.zj2.lite.helper.chain;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.zj2.lite.common.data.result.ServiceError;
import org.zj2.lite.helper.BizComponent;
import org.zj2.lite.helper.handler.BizCompletedListener;
import org.zj2.lite.helper.handler.BizContextBuilder;
import org.zj2.lite.helper.handler.BizEnableIgnoreError;
import org.zj2.lite.helper.handler.BizFunc;
import org.zj2.lite.helper.handler.BizFuncExecutor;
import org.zj2.lite.helper.handler.BizHandler;
import org.zj2.lite.helper.handler.BizHandlerUtil;
import org.zj2.lite.helper.handler.BizRespHandler;
import org.zj2.lite.helper.handler.BizValidator;
import org.zj2.lite.helper.handler.BizVoidHandler;
import org.zj2.lite.spring.SpringUtil;

class ChainBizHandlerTest {
    /**
     * Written only by step handlers and sub-chain handlers, in run order; run clears it so each
     * call sees just its own chain.
     */
    final List<String> trace = new ArrayList<>();

    /**
     * Does nothing when handled, but as a completion listener it keeps the last result, throwable
     * and interception flag the chain reported, so a test can check how the run ended.
     */
    static class Completed implements BizVoidHandler<Object>, BizCompletedListener<Object> {
        Object result;
        Throwable error;
        boolean intercepted;

        @Override
        public void handle(Object context) {
        }

        @Override
        public void onCompleted(Object result, Throwable throwable, boolean intercepted) {
            this.result = result;
            this.error = throwable;
            this.intercepted = intercepted;
        }
    }

    BizVoidHandler<Object> step(String name) {
        return context -> trace.add(name);
    }

    /**
     * Any throwable that is neither an Error nor a RuntimeException fails the cast with
     * ClassCastException instead of being thrown as given.
     */
    static BizVoidHandler<Object> raise(Throwable error) {
        return context -> {
            if (error instanceof Error) {
                throw (Error) error;
            }
            throw (RuntimeException) error;
        };
    }

    @Test
    void validatorsAndHandlersRunInOrder() {
        Completed completed = new Completed();
        BizHandler<List<String>> chain = BizHandlerUtil.chain(
                (BizValidator<List<String>>) (c, r) -> {
                    if (c.contains("bad")) {
                        r.fail("bad input of {}", c.size());
                    }
                },
                (BizVoidHandler<List<String>>) c -> c.add("void"),
                (BizRespHandler<List<String>, Integer>) List::size,
                completed);
        List<String> input = new ArrayList<>();
        // The validator passes, the void handler adds "void", and the response handler returns the
        // size, 1, which becomes the listener's result.
        assertTrue(chain.handle(input));
        assertEquals(List.of("void"), input);
        assertEquals(1, completed.result);
        assertNull(completed.error);
        assertFalse(completed.intercepted);

        List<String> bad = new ArrayList<>(List.of("bad"));
        // The failed validator stops the chain before the void handler, so bad keeps only "bad";
        // the listener gets this same ServiceError and a null result.
        ServiceError error = assertThrows(ServiceError.class, () -> chain.handle(bad));
        assertEquals(400, error.getStatus());
        assertEquals("bad input of 1", error.getMessage());
        assertEquals(List.of("bad"), bad);
        assertSame(error, completed.error);
        assertNull(completed.result);
    }

    @Test
    void contextBuildersAndSubChains() {
        Completed completed = new Completed();
        // Each builder gets the parent context p and the current context c. Inside this sub chain,
        // p is the context the top chain passed in and c is the context the previous builder
        // built.
        BizHandler<String> sub = ChainBizHandler.of(
                (BizContextBuilder<String, String, String>) (p, c) -> c + ">s1",
                (BizContextBuilder<String, String, String>) (p, c) -> "s2[" + p + "|" + c + "]",
                (BizVoidHandler<String>) trace::add);
        BizHandler<String> top = BizHandlerUtil.<String>chainBuilder().handlerName("top")
                .addHandler((BizContextBuilder<Object, String, String>) (p, c) -> c + ">top(" + p + ")")
                .addHandler(sub)
                .addHandler((BizRespHandler<String, String>) c -> c)
                .addHandler(completed)
                .build();
        // Top's builder has no parent, so "in" becomes "in>top(null)". In sub, s1 makes
        // "in>top(null)>s1", and s2 wraps that with p = "in>top(null)". Top's response handler
        // still sees "in>top(null)", so contexts built inside sub do not flow back out.
        assertTrue(top.handle("in"));
        assertEquals(List.of("s2[in>top(null)|in>top(null)>s1]"), trace);
        assertEquals("in>top(null)", completed.result);
        // A chain with no handlers still reports the context as handled.
        assertTrue(BizHandlerUtil.chain(new BizFunc[0]).handle("nothing"));
    }

    String run(BizFunc... handlers) {
        trace.clear();
        Completed completed = new Completed();
        // The Completed listener goes last so it observes how every earlier handler ended.
        BizFunc[] all = new BizFunc[handlers.length + 1];
        System.arraycopy(handlers, 0, all, 0, handlers.length);
        all[handlers.length] = completed;
        boolean handled = BizHandlerUtil.chain(all).handle(null);
        return handled + " " + trace + " " + completed.intercepted;
    }

    @Test
    void interceptionsEndTheRun() {
        // SUB_INTERCEPTED inside a sub chain skips only c and the outer chain goes on to d. At top
        // level it ends the run with false and an interception. INTERCEPTED inside a sub chain
        // ends the whole run. RETURN, even two levels deep, ends the run but still counts as
        // handled.
        assertEquals("true [a, b, d] false", run(step("a"), ChainBizHandler.of(step("b"), raise(BizFunc.SUB_INTERCEPTED), step("c")), step("d")));
        assertEquals("false [a] true", run(step("a"), raise(BizFunc.SUB_INTERCEPTED), step("b")));
        assertEquals("false [a, b] true", run(step("a"), ChainBizHandler.of(step("b"), raise(BizFunc.INTERCEPTED), step("c")), step("d")));
        assertEquals("true [a, b] true", run(step("a"), ChainBizHandler.of(step("b"), ChainBizHandler.of(raise(BizFunc.RETURN)), step("c")), step("d")));
        assertEquals("true [a] true", run(step("a"), raise(BizFunc.RETURN), step("b")));
    }

    /**
     * Always throws; the tests show that having it in a chain makes that chain pass over handler
     * errors.
     */
    static class Tolerant implements BizVoidHandler<Object>, BizEnableIgnoreError {
        @Override
        public void handle(Object context) {
            throw new IllegalStateException("tolerated");
        }
    }

    @Test
    void errorsAreIgnoredOnlyWhenEnabled() {
        // With Tolerant present, both its own exception and the IllegalArgumentException are
        // skipped and b still runs.
        assertEquals("true [a, b] false", run(step("a"), new Tolerant(), raise(new IllegalArgumentException()), step("b")));
        // Ignoring errors does not swallow INTERCEPTED: the run stops before b and reports the
        // interception.
        assertEquals("false [] true", run(new Tolerant(), raise(BizFunc.INTERCEPTED), step("b")));

        Completed completed = new Completed();
        IllegalArgumentException error = new IllegalArgumentException("thrown");
        BizHandler<Object> chain = BizHandlerUtil.chain(step("a"), raise(error), step("b"), completed);
        // Without Tolerant the exact error object escapes, b never runs, and the listener gets the
        // error with no interception.
        assertSame(error, assertThrows(IllegalArgumentException.class, () -> chain.handle(null)));
        assertEquals(List.of("a"), trace);
        assertSame(error, completed.error);
        assertFalse(completed.intercepted);
        // an error of a sub chain is passed over by an enclosing chain that ignores errors
        assertEquals("true [c] false", run(ChainBizHandler.of(raise(error), step("x")), step("c"), new Tolerant()));
    }

    /**
     * Handlers of this type are the ones the executor registered below accepts.
     */
    interface Named extends BizFunc {
        String name();
    }

    static class Wrap implements BizContextBuilder<Object, String, String> {
        @Override
        public String build(Object parentContext, String context) {
            return "built(" + context + ")";
        }
    }

    /**
     * Static so that Wrapped, which the test never creates itself, and the anonymous executor can
     * both record into it; it is cleared before the assertions that read it.
     */
    static final List<String> SEEN = new ArrayList<>();

    /**
     * The declared context builder turns the context into "built(...)" before handle sees it; the
     * private constructor does not stop the lookup by class.
     */
    @BizComponent(name = "wrapped", contextBuilder = Wrap.class)
    static class Wrapped implements BizVoidHandler<String> {
        private Wrapped() {
        }

        @Override
        public void handle(String context) {
            SEEN.add(context);
        }
    }

    @Test
    void handlersByTypeAndRegisteredExecutors() {
        // Clears the Spring application context, so handlers named by class are created without
        // any bean lookup.
        new SpringUtil().setApplicationContext(null);
        BizHandlerUtil.registerExecutor(new BizFuncExecutor() {
            @Override
            public boolean supports(BizFunc handler) {
                return handler instanceof Named;
            }

            @Override
            public boolean execute(ChainBizContext context, BizFunc handler, Object param) {
                // The param is the chain's context, so running on "y" records "named:y".
                SEEN.add(((Named) handler).name() + ":" + param);
                return true;
            }
        });
        SEEN.clear();
        assertTrue(BizHandlerUtil.<String>chain(Wrapped.class, Wrap.class).handle("x"));
        assertTrue(BizHandlerUtil.chain((Named) () -> "named").handle("y"));
        assertEquals(List.of("built(x)", "named:y"), SEEN);
        assertInstanceOf(Wrapped.class, BizHandlerUtil.getHandler(Wrapped.class));
        // With no application context, getHandler still returns an instance, while getHandlers
        // returns an empty map.
        assertEquals(Map.of(), BizHandlerUtil.getHandlers(Wrapped.class));
    }
}
