/*
 * Marks a public field as a SOAP header entry: SoapSerializer appends its element to the
 * Envelope's Header. That check runs before the MessageBodyMember check, so a field carrying both
 * lands in the Header. Its attributes describe header naming and routing for SOAP intermediaries.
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
 * Retained at runtime so Field.isAnnotationPresent can detect it.
 */
@Documented
@Inherited
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageHeader {
	/**
	 * SOAP 消息在由应用程序加工处理时，可能会经过一些路由器中转，该属性指定处理本头信息的目标节点。
	 */
	public String actor() default "";

	/**
	 * 是否要求参与处理该SOAP消息的路由器必须全部理解本SOAP头信息，并按照SOAP头信息的内容进行处理。
	 * 如果没有一个路由器打算处理这个SOAP消息的话，就应该把这个属性设为默认的 false。
	 */
	public boolean mustUnderstand() default false;

	/**
	 * 如果字段修饰了该属性，序列化该字段时将取该字段修饰的名称。 默认将取字段的原始名称。
	 */
	public String name() default "";

	/**
	 * 如果字段修饰了该属性，序列化该字段时将取该字段修饰的命名空间。 默认将取所在的服务协议的命名空间。
	 */
	public String namespace() default "";

	/**
	 * 保护级别。
	 */
	public ProtectionLevel protectionLevel() default ProtectionLevel.none;

	/**
	 * 如果SOAP消息想穿过一个路由去到下一个节点，就必须把这个属性设为true。
	 */
	public boolean relay() default false;
}
