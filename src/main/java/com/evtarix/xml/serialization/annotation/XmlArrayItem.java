/*
 * Runtime field annotation for the items of an array field: name, form, nullability, namespace,
 * order and item class. Every element has a default.
 */
package com.evtarix.xml.serialization.annotation;

import com.evtarix.xml.schema.XmlSchemaForm;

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
public @interface XmlArrayItem {

	String elementName() default "";
	
	XmlSchemaForm form() default XmlSchemaForm.None;
	
	boolean isNullable() default true;
	
	String namespace() default "";
	
	int order() default -1;
	
	/**
	 * A Class value that is Object.class when unset.
	 */
	Class<?> type() default Object.class;
	
}
