/*
 * Checks how HandleFilterPipeline's builder orders, replaces and removes filters, and how each
 * filter wraps the next one until the final handler runs. A filter may change the request it
 * passes on, pass it on unchanged, or stop the chain and return its own result. A built pipeline
 * keeps the filters it had when it was built, even after the builder changes. The second test
 * re-enters the same pipeline from inside its handler on one thread.
 */
package org.zj2.lite.util.filter;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HandleFilterPipelineTest {
    static class Upper implements HandleFilter<String, String> {
        @Override
        public String doFilter(HandleFilterChain<String, String> chain) {
            // Passes an upper-cased request down the chain, so later filters and the handler see
            // the new value.
            return chain.doFilter(chain.request().toUpperCase());
        }
    }

    static HandleFilter<String, String> wrap(String name) {
        // The no-argument doFilter forwards the current request unchanged, and the result gets
        // wrapped in "name(...)".
        return chain -> name + "(" + chain.doFilter() + ")";
    }

    @Test
    void filtersRunInOrderAroundTheHandler() {
        HandleFilter<String, String> a = wrap("a");
        HandleFilterPipeline.Builder<String, String> builder = HandleFilterPipeline.<String, String>builder()
                .add(a).add(new Upper()).addFirst(wrap("b"));
        // addFirst puts b ahead of a, giving b, a, Upper, then the handler: "x" becomes "X", the
        // handler returns "h:X", and a and b wrap it in turn.
        assertEquals("b(a(h:X))", builder.build().doFilter("x", s -> "h:" + s));

        // The replacement never calls doFilter, so the handler is skipped; rootRequest is the
        // request the pipeline was called with, and context is the extra argument.
        builder.replace(Upper.class, chain -> "stop:" + chain.rootRequest() + chain.context());
        HandleFilterPipeline<String, String> pipeline = builder.build();
        // In the three-argument form the context comes first, so "!" is the context and "x" the
        // request.
        assertEquals("b(a(stop:x!))", pipeline.doFilter("!", "x", (chain, s) -> "never"));

        HandleFilter<String, String> c = wrap("c");
        // After a is swapped for c, the Upper added here is removed by class, while the stop
        // filter that took Upper's place stays; the two-argument doFilter leaves context null.
        builder.replace(a, c).add(new Upper()).remove(Upper.class);
        assertEquals("b(c(stop:xnull))", builder.build().doFilter("x", s -> s));
        // After these two removals only the stop filter is left, so the output has no wrappers.
        builder.remove(HandleFilter.class).remove(c);
        assertEquals("stop:xnull", builder.build().doFilter("x", s -> s));
        // the pipeline built before keeps its filters
        assertEquals("b(a(stop:ynull))", pipeline.doFilter("y", s -> s));
    }

    @Test
    void nestedUseOnOneThread() {
        HandleFilterPipeline<String, String> pipeline = HandleFilterPipeline.<String, String>builder()
                .add(new Upper()).add(wrap("f")).build();
        // Trace: "a" becomes "A", then the handler re-enters with "Ab" → "AB", then re-enters
        // through inner.pipeline() with "ABc" → "ABC"; each f wraps its level, and the outer
        // handler appends chain.request(), which is still "A" after the nested runs.
        String result = pipeline.doFilter("a", (chain, s) ->
                s.length() > 2 ? s : pipeline.doFilter(s + "b", (inner, t) -> t.length() > 2 ? t : inner.pipeline().doFilter(t + "c", (x, u) -> u)) + chain.request());
        assertEquals("f(f(f(ABC))A)", result);
        // A later call starts from a clean chain, unaffected by the nested run above.
        assertEquals("f(Z)", pipeline.doFilter("z", s -> s));
    }
}
