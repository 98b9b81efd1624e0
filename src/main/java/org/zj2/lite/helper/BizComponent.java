/*
 * Runtime annotation that makes a class a Spring component, through @Component. It gives the class
 * a name and a BizContextBuilder type.
 */
package org.zj2.lite.helper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;
import org.zj2.lite.helper.handler.BizContextBuilder;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface BizComponent {
    /**
     * The nickname for this component.
     */
    String name() default "";

    // Left unset, this is NoneContextBuilder.
    Class<? extends BizContextBuilder> contextBuilder() default BizContextBuilder.NoneContextBuilder.class;
}
