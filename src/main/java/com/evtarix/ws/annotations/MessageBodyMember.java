/*
 * Marks a public field as a SOAP Body member: SoapSerializer appends the element of a field
 * carrying it, and not MessageHeader, into the Body or its wrapper element.
 */
package com.evtarix.ws.annotations;

import com.evtarix.net.ProtectionLevel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets Field.isAnnotationPresent detect it while serializing.
 */
@Target(ElementType.FIELD)
@Inherited
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageBodyMember {
    /**
     * 如果字段修饰了该属性，序列化该字段时将取该字段修饰的名称。 默认将取字段的原始名称。
     */
    public String name() default "";

    /**
     * 如果字段修饰了该属性，序列化该字段时将取该字段修饰的命名空间。 默认将取所在的数据协议的命名空间。
     */
    public String namespace() default "";

    /**
     * 序列化该字段的顺序。
     */
    public int order() default 0;

    /**
     * 保护级别。
     */
    public ProtectionLevel protectionLevel() default ProtectionLevel.none;
}
