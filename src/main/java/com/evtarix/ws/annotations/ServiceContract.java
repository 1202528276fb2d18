/*
 * Type-level annotation kept at runtime that gives a service contract its name and namespace, both
 * optional strings read through reflection.
 */
package com.evtarix.ws.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Inherited
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface ServiceContract {
	/**
	 * 协议的名称。
	 */
	public String name() default "";

	/**
	 * 协议的命名空间。
	 */
	public String namespace() default "";
}
