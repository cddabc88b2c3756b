/*
 * Stand-in of the host's automation annotation (not the real one): an operation field filled from
 * the call's parameters by name or alias, converted to the field's type.
 */
package org.nuxeo.ecm.automation.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Param {

    String name();

    boolean required() default true;

    String description() default "";

    String[] alias() default {};

    String[] values() default {};
}
