/*
 * Method-level annotation kept at runtime so reflection can read the SOAP operation name given in
 * its single name attribute.
 */
package com.evtarix.ws.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Inherited
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface OperationContract {
    /**
     * SOAP 方法的名称。
     */
    public String name() default "";
}
