/*
 * Static reflection helpers for a serialization layer: they sort classes and fields into kinds
 * (scalar-like, primitive, generic, byte array), turn text into scalar types, build default
 * instances, and read or write public fields. Scalar-like here means the eight primitives, their
 * wrappers, String, UUID and any enum. Every enum lookup goes through one private getEnumValue,
 * which scans public fields and tests either a caller-supplied predicate or the EnumMember value
 * and then the constant name. parsePrimitiveObject, setFieldValue and newInstance each branch on
 * that same set of types, and parsePrimitiveObject throws for any type outside it.
 */
package com.evtarix.lang.reflect;

import com.evtarix.lang.Base64Helper;
import com.evtarix.lang.Func$With1Arg;
import com.evtarix.lang.NullArgumentException;
import com.evtarix.lang.StringHelper;
import com.evtarix.runtime.serialization.annotation.EnumMember;
import com.evtarix.util.UUIDHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.UUID;

public class ReflectHelper {
	/**
	 * Comparing with == works because each class has a single Class object per loader; primitives
	 * and wrappers are listed separately because int.class and Integer.class are different
	 * objects.
	 */
	public static <T> boolean isPrimitiveObject(Class<T> clazz) {
		return (
				clazz == byte.class || clazz == Byte.class
				|| clazz == short.class || clazz == Short.class
				|| clazz == int.class || clazz == Integer.class
				|| clazz == long.class || clazz == Long.class
				|| clazz == float.class || clazz == Float.class
				|| clazz == double.class || clazz == Double.class
				|| clazz == boolean.class || clazz == Boolean.class
				|| clazz == char.class || clazz == Character.class
				|| clazz == String.class || clazz == UUID.class
				|| clazz.isEnum()
				);
	}

	/**
	 * Parses according to the target type. For example, "12a" for Integer throws
	 * NumberFormatException, any Boolean text other than "true" (in any case) gives false, and
	 * char keeps only the first character, so "xyz" gives 'x'. Enums use the case-insensitive
	 * lookup, so "RED" finds a constant named red. Any other type raises ClassCastException.
	 */
	public static Object parsePrimitiveObject(Class<?> clazz, String value){
		Object result = value;
		if(clazz == byte.class || clazz == Byte.class){
			result = Byte.parseByte(value);
		}
		else if(clazz == short.class || clazz == Short.class){
			result = Short.parseShort(value);
		}
		else if(clazz == int.class || clazz == Integer.class){
			result = Integer.parseInt(value);
		}
		else if(clazz == long.class || clazz == Long.class){
			result = Long.parseLong(value);
		}
		else if(clazz == float.class || clazz == Float.class){
			result = Float.parseFloat(value);
		}
		else if(clazz == double.class || clazz == Double.class){
			result = Double.parseDouble(value);
		}
		else if(clazz == boolean.class || clazz == Boolean.class){
			result = Boolean.parseBoolean(value);
		}
		else if(clazz == char.class || clazz == Character.class){
			result = value.charAt(0);
		}
		else if(clazz == String.class){
			result = value;
		}
		else if(clazz == UUID.class){
			result = UUID.fromString(value);
		}
		else if(clazz.isEnum()){
			result = getEnumValueWithoutCase(clazz, value);
		}
		else{
			throw new ClassCastException("Cannot convert string \"" + value + "\" to " + clazz.getName() + ".");
		}
		
		return result;
	}
	
	public static <T> boolean isPrimitiveObject(Field field) {
		return isPrimitiveObject(field.getType());
	}

	/**
	 * Only the eight primitive classes qualify; wrappers, String and enums give false here, unlike
	 * in isPrimitiveObject.
	 */
	public static <T> boolean isPrimitiveValue(Class<T> clazz) {
		return (clazz == byte.class || clazz == short.class
				|| clazz == int.class || clazz == long.class
				|| clazz == float.class
				|| clazz == double.class || clazz == boolean.class
				|| clazz == char.class);
	}

	/**
	 * True when the class declares type variables; a field declared List<String> is judged by its
	 * raw class List, so it counts as generic too.
	 */
	public static boolean isGenericType(Class<?> clazz) {
		return clazz.getTypeParameters().length > 0;
	}

	public static boolean isGenericField(Field field) {
		return isGenericType(field.getType());
	}

	/**
	 * For a field declared Map<String,Integer> this gives [String, Integer]; a raw or non-generic
	 * field gives an empty array.
	 */
	public static Type[] getGenericTypes(Field field) {
		Type type = field.getGenericType();
		return (type instanceof ParameterizedType) ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
	}

	/**
	 * Gives null when index is past the end, for example index 0 on a non-generic field; a
	 * negative index throws.
	 */
	public static Type getGenericType(Field field, int index) {
		Type[] types = getGenericTypes(field);
		return index < types.length ? types[index] : null;
	}

	public static <T> boolean isPrimitiveValue(Field field) {
		return isPrimitiveValue(field.getType());
	}

	public static boolean isByteArray(Field field) {
		return isByteArray(field.getType());
	}

	/**
	 * Accepts both byte[] and Byte[]; for a class that is not an array it returns false without
	 * looking at component types.
	 */
	public static boolean isByteArray(Class<? extends Object> clazz) {
		boolean result = false;

		if (clazz.isArray()) {
			Class<?> componentClazz = clazz.getComponentType();
			result = (componentClazz == byte.class || componentClazz == Byte.class);
		}

		return result;
	}
	
	/**
	 * Case-insensitive match against the EnumMember value or the constant name.
	 */
	public final static <T extends Enum> T getEnumValueWithoutCase(Class<? extends Object> enumClazz, String name) {
		return getEnumValue(enumClazz, name, true, (Func$With1Arg<Field, Boolean>)null);
	}
	
	/**
	 * Same lookup, but the match is case-sensitive.
	 */
	public final static <T extends Enum> T getEnumValue(Class<? extends Object> enumClazz, String name) {
		return getEnumValue(enumClazz, name, false, (Func$With1Arg<Field, Boolean>)null);
	}
	
	/**
	 * Once a callback is given it replaces the built-in matching entirely, so name is then used
	 * only in the error message.
	 */
	public final static <T extends Enum> T getEnumValueWithoutCase(Class<? extends Object> enumClazz, String name,
			Func$With1Arg<Field, Boolean> onEachField) {
		return getEnumValue(enumClazz, name, true, onEachField);
	}
	
	public final static <T extends Enum> T getEnumValue(Class<? extends Object> enumClazz, String name,
			Func$With1Arg<Field, Boolean> onEachField) {
		return getEnumValue(enumClazz, name, false, onEachField);
	}
	
	/**
	 * Stops at the first public field that matches and passes that field's name to Enum.valueOf.
	 * Throws IllegalArgumentException for a class that is not an enum, and also when no field
	 * matches. With no callback, name must not be null, because it is the receiver of equals.
	 */
	@SuppressWarnings("unchecked")
	private final static <T extends Enum> T getEnumValue(Class<? extends Object> enumClazz, String name,
			boolean isCaseLess, Func$With1Arg<Field, Boolean> onEachField) {
		T result = null;

		if (enumClazz.isEnum()) {
			Field[] fields = enumClazz.getFields();

			for (Field field : fields) {
				boolean isMatch = false;
				
				if(onEachField != null){
					isMatch = onEachField.eval(field);
				}
				else{
					// The annotation value is tried before the field name, so a constant ON
					// annotated "1" matches both "1" and "ON".
					EnumMember attr = field.getAnnotation(EnumMember.class);
					if (attr != null) {
						isMatch = isCaseLess ? name.equalsIgnoreCase(attr.value()) : name.equals(attr.value());
					}
					
					if (!isMatch) {
						isMatch = isCaseLess ? name.equalsIgnoreCase(field.getName()) : name.equals(field.getName());
					}
				}

				if (isMatch) {
					// valueOf needs the declared constant name rather than the matched text, which
					// is why the field name is passed.
					result = (T)Enum.valueOf((Class<? extends Enum>) enumClazz, field.getName());
					break;
				}
			}
		} else {
			throw new IllegalArgumentException("Object class in not Enum type.");
		}

		if(result == null){
			throw new IllegalArgumentException(String.format("\"%s\" is not a recognizable enum value.", name));
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Field field)
			throws IllegalAccessException, InstantiationException {
		return (T)newInstance(field.getType());
	}

	/**
	 * Primitive classes can't be constructed reflectively, so each gets a boxed zero-like value
	 * (char gets a space). String gets "", UUID gets UUIDHelper.empty, and an enum gets the
	 * constant named by element 0 of getFields(). Every other type, wrappers included, goes to
	 * Class.newInstance, which needs an accessible no-argument constructor.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T newInstance(Class<T> type)
			throws IllegalAccessException, InstantiationException {
		
		Object instance;

		if (type == byte.class) {
			instance = (byte) 0;
		} else if (type == short.class) {
			instance = (short) 0;
		} else if (type == int.class) {
			instance = (int) 0;
		} else if (type == long.class) {
			instance = (long) 0;
		} else if (type == float.class) {
			instance = (float) 0f;
		} else if (type == double.class) {
			instance = (double) 0d;
		} else if (type == boolean.class) {
			instance = false;
		} else if (type == char.class) {
			instance = ' ';
		} else if (type == String.class) {
			instance = "";
		} else if (type == UUID.class) {
			instance = UUIDHelper.empty;
		} else if (type.isEnum()) {
			instance = getEnumValue(type, type.getFields()[0].getName());
		} else {
			instance = type.newInstance();
		}
		
		return (T) instance;
	}
	
	public static boolean isAnnatationPresented(Object obj, Class<? extends Annotation> annotationClass){
		if(obj == null){
			throw new NullArgumentException("obj");
		}
		
		if(annotationClass == null){
			throw new NullArgumentException("annotationClass");
		}
		
		return obj.getClass().isAnnotationPresent(annotationClass);
	}
	
	public static <T extends Annotation> T getMemberAnnotation(AnnotatedElement obj, Class<T> annotationClass) {
		return obj.getAnnotation(annotationClass);
	}

	/**
	 * Reads the annotation on the field's declared type, not on the field itself;
	 * getMemberAnnotation handles the field itself.
	 */
	public static <T extends Annotation> T getClassAnnotation(Field field, Class<T> annotationClass) {
		return getClassAnnotation(field.getType(), annotationClass);
	}
	
	public static <T extends Annotation> T getClassAnnotation(Class<? extends Object> clazz, Class<T> annotationClass) {
		return clazz.getAnnotation(annotationClass);
	}
	
	
	/**
	 * Does nothing when obj or value is null, so a field can't be cleared this way. A value the
	 * field type can already hold is stored unchanged; anything else is converted from its
	 * toString text. For example, a Long 5 set into an int field becomes Integer 5 by way of "5".
	 * A type with no branch below keeps the original value, which field.set then rejects.
	 */
	public static void setFieldValue(Object obj, Field field, Object value) throws IllegalAccessException {
		if (obj != null) {
			Class<?> fieldType = field.getType();

			if (value != null) {
				if (!fieldType.isAssignableFrom(value.getClass())) {
					String tmpValue = value.toString();
					if (!StringHelper.isNullOrEmpty(tmpValue)) {
						if (fieldType == byte.class || fieldType == Byte.class) {
							value = Byte.parseByte(tmpValue);
						} else if (fieldType == short.class || fieldType == Short.class) {
							value = Short.parseShort(tmpValue);
						} else if (fieldType == int.class || fieldType == Integer.class) {
							value = Integer.parseInt(tmpValue);
						} else if (fieldType == long.class || fieldType == Long.class) {
							value = Long.parseLong(tmpValue);
						} else if (fieldType == float.class || fieldType == Float.class) {
							value = Float.parseFloat(tmpValue);
						} else if (fieldType == double.class || fieldType == Double.class) {
							value = Double.parseDouble(tmpValue);
						} else if (fieldType == boolean.class || fieldType == Boolean.class) {
							value = Boolean.parseBoolean(tmpValue);
						} else if (fieldType == char.class || fieldType == Character.class) {
							value = Character.valueOf(tmpValue.charAt(0));
						} else if (fieldType == String.class) {
							value = tmpValue;
						} else if (fieldType == UUID.class) {
							value = UUID.fromString(tmpValue);
						} else if (fieldType.isEnum()) {
							// The final copy lets the anonymous matcher capture the text.
							final String tmpValueFinal = tmpValue;
							// Unlike the default lookup, this matcher is case-sensitive. It
							// compares only the EnumMember value when that value is non-empty, so
							// an annotated constant no longer matches its own name.
							value = getEnumValue(fieldType, tmpValueFinal,
									new Func$With1Arg<Field, Boolean>() {
										@Override
										public Boolean eval(Field field) {
											Boolean result = false;
											EnumMember attr = field.getAnnotation(EnumMember.class);
											if (attr != null && !StringHelper.isNullOrEmpty(attr.value())) {
												result = attr.value().equals(tmpValueFinal);
											} else {
												result = field.getName().equals(tmpValueFinal);
											}
											return result;
										}
									});
						} else if (isByteArray(fieldType)) {
							// For byte[] or Byte[] fields the text is read as Base64.
							value = Base64Helper.decode(tmpValue);
						}
					} else {
						// Empty text returns before field.set, so the field keeps its previous
						// value.
						return;
					}
				}

				// Primitive fields take the boxed value, which is unboxed on set; the field must
				// already be accessible, because this method never calls setAccessible.
				field.set(obj, value);
			}
		}
	}
	/**
	 * Uses getField, so only public fields are found, inherited ones included; target may be null
	 * for a static field. An unknown name throws NoSuchFieldException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getFieldValueObject(Class<?> ownerType, Object target, String fieldName) throws IllegalAccessException, NoSuchFieldException {
		if (ownerType == null) {
			throw new NullArgumentException("ownerType");
		}
		return (T)ownerType.getField(fieldName).get(target);
	}
	/**
	 * Any exception from the lookup, such as an unknown field or a null ownerType, yields
	 * defaultValue instead.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getFieldValueObject(Class<?> ownerType, Object target, String fieldName, T defaultValue) {
		try {
			defaultValue = (T)getFieldValueObject(ownerType, target, fieldName);
		} catch (Exception e) {
		}
		
		return defaultValue;
	}
}
