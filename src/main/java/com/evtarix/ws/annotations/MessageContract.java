package com.evtarix.ws.annotations;

import com.evtarix.net.ProtectionLevel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Inherited
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageContract {
	/**
	 * 是否是包装的消息数据协议
	 */
	public boolean isWrapped() default true;

	/**
	 * 保护级别。
	 */
	public ProtectionLevel protectionLevel() default ProtectionLevel.none;

	/**
	 * isWrapped 为 true 时，该属性生效， 使用包装的协议格式时消息数据协议格式。
	 */
	public String wrapperName() default "";

	/**
	 * isWrapped 为 true 时，该属性生效， 使用包装的协议格式时 wrapperName 属性 对应的命名空间
	 */
	public String wrapperNamespace() default "";
}
