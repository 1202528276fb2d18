/*
 * Field annotation read at runtime that carries an optional name, an order that defaults to 0, a
 * required flag and a default-value emission flag.
 */
package com.evtarix.runtime.serialization.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DataMember {
	boolean emitDefaultValue() default true;
	boolean isRequired() default false;
	String name() default "";
	int order() default 0;
}
