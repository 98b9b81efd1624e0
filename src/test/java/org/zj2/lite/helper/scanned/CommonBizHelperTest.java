/*
 * Tests helpers that extend CommonBizHelper and declare their chain with BizReference annotations:
 * an optional context builder and an ordered list of handler classes, with repeated annotations
 * forming named groups. Trim turns the input into a trimmed StringBuilder, NotEmpty fails with
 * "empty", and Upper upper-cases the builder in place and records the text in last. The same
 * helpers run once as scanned Spring beans and once with no application context.
 */
package org.zj2.lite.helper.scanned;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.zj2.lite.common.data.result.ServiceError;
import org.zj2.lite.helper.BizComponent;
import org.zj2.lite.helper.BizReference;
import org.zj2.lite.helper.CommonBizHelper;
import org.zj2.lite.helper.handler.BizContextBuilder;
import org.zj2.lite.helper.handler.BizValidator;
import org.zj2.lite.helper.handler.BizVoidHandler;
import org.zj2.lite.spring.SpringUtil;
import org.zj2.lite.util.RBuilder;

class CommonBizHelperTest {

    @BizComponent
    static class Trim implements BizContextBuilder<Object, CharSequence, StringBuilder> {
        @Override
        public StringBuilder build(Object parentContext, CharSequence context) {
            return new StringBuilder(context.toString().trim());
        }
    }

    @BizComponent
    static class NotEmpty implements BizValidator<StringBuilder> {
        @Override
        public void valid(StringBuilder context, RBuilder builder) {
            if (context.length() == 0) {
                builder.fail("empty");
            }
        }
    }

    @BizComponent
    static class Upper implements BizVoidHandler<StringBuilder> {
        /**
         * Lets the test see whether Upper ran and on what text; the bean fetched from the context
         * is the instance that records it.
         */
        String last;

        @Override
        public void handle(StringBuilder context) {
            last = context.toString().toUpperCase();
            context.replace(0, context.length(), last);
        }
    }

    /**
     * Trim runs first, so NotEmpty and Upper work on a new trimmed builder and never on the
     * caller's string.
     */
    @BizReference(contextBuilder = Trim.class, value = {NotEmpty.class, Upper.class})
    static class TrimUpper extends CommonBizHelper<String> {
    }

    /**
     * Group "first" upper-cases the caller's own builder, and group "second" trims into a new
     * builder and checks that one, so the input keeps its spaces.
     */
    @BizReference(name = "first", value = Upper.class)
    @BizReference(name = "second", contextBuilder = Trim.class, value = NotEmpty.class)
    static class UpperThenCheck extends CommonBizHelper<StringBuilder> {
    }

    /**
     * Has no BizReference, and its handle simply returns true.
     */
    static class Undeclared extends CommonBizHelper<String> {
    }

    @Test
    void declaredChainRunsOnSpringBeans() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // SpringUtil is registered so the helpers can reach this context when they resolve
            // their handler classes.
            context.register(SpringUtil.class);
            context.scan(CommonBizHelperTest.class.getPackageName());
            context.refresh();
            Upper upper = context.getBean(Upper.class);

            // "  ab " trims to "ab" and Upper makes it "AB".
            assertTrue(context.getBean(TrimUpper.class).handle("  ab "));
            assertEquals("AB", upper.last);
            // "   " trims to an empty builder, so NotEmpty fails before Upper runs and last keeps
            // "AB".
            ServiceError error = assertThrows(ServiceError.class, () -> context.getBean(TrimUpper.class).handle("   "));
            assertEquals("empty", error.getMessage());
            assertEquals("AB", upper.last);

            StringBuilder input = new StringBuilder(" cd ");
            assertTrue(context.getBean(UpperThenCheck.class).handle(input));
            assertEquals(" CD ", input.toString());
            assertEquals(" CD ", upper.last);
            // " " stays " " after Upper, then trims to empty in the second group and fails.
            assertThrows(ServiceError.class, () -> context.getBean(UpperThenCheck.class).handle(new StringBuilder(" ")));
        }
    }

    @Test
    void declaredChainRunsWithoutSpring() {
        // With the context cleared, the helpers must create Trim, NotEmpty and Upper themselves.
        new SpringUtil().setApplicationContext(null);
        assertTrue(new TrimUpper().handle(" x "));
        assertEquals("empty", assertThrows(ServiceError.class, () -> new TrimUpper().handle("")).getMessage());
        assertTrue(new Undeclared().handle("anything"));
    }
}
