/*
 * Mutable holder that lets a method hand a value back through an argument. getValueType reports
 * the runtime class of the current value, or Object.class when it is null.
 */
package com.evtarix.lang;

public class ByRefParameter<T> {
	private Class<?> clazz;
	private T value = null;
	
	public ByRefParameter(){
		this(null);
	}
	public ByRefParameter(T value){
		this.setValue(value);
	}
	
	public T getValue(){
		return this.value;
	}
	public void setValue(T value){
		this.value = value;
		this.clazz = value == null ? Object.class : value.getClass();
	}
	
	public Class<?> getValueType(){
		return this.clazz;
	}
	
	public static <T> ByRefParameter<T> newInstance(){
		return new ByRefParameter<T>();
	}
}
