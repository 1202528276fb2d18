/*
 * Runtime annotation for types that describes the root element: data type, element name,
 * nullability and namespace, with empty strings and true as the defaults.
 */
package com.evtarix.xml.serialization.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XmlRoot {
	
	String dataType() default "";

	String elementName() default "";

	boolean isNullable() default true;

	String namespace() default "";

}
