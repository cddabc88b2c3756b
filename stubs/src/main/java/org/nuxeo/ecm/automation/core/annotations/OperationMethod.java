/*
 * Stand-in of the host's automation annotation (not the real one): marks a method of an operation
 * that can be run; the stand-in picks one by the type of the input.
 */
package org.nuxeo.ecm.automation.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OperationMethod {
}
