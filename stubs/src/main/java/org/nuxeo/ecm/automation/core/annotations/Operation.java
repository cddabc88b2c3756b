/*
 * Stand-in of the host's automation annotation (not the real one): marks an operation class with
 * its id, aliases and descriptive attributes; read by org.nuxeo.standin.Automation.
 */
package org.nuxeo.ecm.automation.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Operation {

    String id() default "";

    String category() default "Others";

    String label() default "";

    String description() default "";

    String[] aliases() default {};
}
