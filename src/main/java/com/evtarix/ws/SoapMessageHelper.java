package com.evtarix.ws;

import com.evtarix.lang.StringHelper;
import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;
import com.evtarix.runtime.serialization.annotation.EnumMember;
import com.evtarix.runtime.serialization.annotation.KnownType;
import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;
import com.evtarix.ws.annotations.MessageHeader;

import java.lang.reflect.Field;

public class SoapMessageHelper {
	/**
	 * Annotation precedence is MessageHeader, then MessageBodyMember, then DataMember. An empty
	 * annotated name falls back to the Java field name.
	 */
	public static String getMessageMemberName(
		Field messageMember) {
		String annotatedName = "";
		// Test the specified member for DataMember annotation
		if (messageMember.isAnnotationPresent(MessageHeader.class))
			annotatedName = messageMember.getAnnotation(MessageHeader.class).name(); else
		if (messageMember.isAnnotationPresent(MessageBodyMember.class))
			annotatedName = messageMember.getAnnotation(MessageBodyMember.class).name(); else
		if ((messageMember.isAnnotationPresent(DataMember.class) || messageMember.isAnnotationPresent(EnumMember.class)) &&
			messageMember.isAnnotationPresent(DataMember.class))
			annotatedName = messageMember.getAnnotation(DataMember.class).name();
		// Use the explicitly specified name annotation, otherwise use the member name
		return (StringHelper.isNullOrEmpty(annotatedName) 
			? messageMember.getName() 
			: annotatedName);
	}

	/**
	 * For DataMember and EnumMember fields, the namespace comes from the declaring class's
	 * DataContract, not from the member. An empty result falls back to defaultNamespace.
	 */
	public static String getMessageMemberNamespace(
		Field messageMember, 
		String defaultNamespace) {

		String annotatedNamespace = "";
		
		if (messageMember.isAnnotationPresent(MessageHeader.class))
			annotatedNamespace = messageMember.getAnnotation(MessageHeader.class).namespace(); else
		if (messageMember.isAnnotationPresent(MessageBodyMember.class))
			annotatedNamespace = messageMember.getAnnotation(MessageBodyMember.class).namespace(); else
		if (messageMember.isAnnotationPresent(DataMember.class) || messageMember.isAnnotationPresent(EnumMember.class))
		{
			// Get the member's declaring type, if the type is annotated with DataContract, extract the
			// namespace from the annotation.
			Class<?> declaringType = messageMember.getDeclaringClass();
			if (declaringType.isAnnotationPresent(DataContract.class))
				annotatedNamespace = declaringType.getAnnotation(DataContract.class).namespace();
		}
		
		// Use the explicitly specified namespace, otherwise use the default
		return (!StringHelper.isNullOrEmpty(annotatedNamespace)
			? annotatedNamespace 
			: defaultNamespace);
	}

	
	/**
	 * Resolves the ordinal position of the specified message member.
	 * @param messageMember
	 * 		The message member to get the order of.
	 */
	public static int getMessageMemberOrder(
		Field messageMember) {
		
		// Unannotated members and MessageHeader members get Integer.MIN_VALUE, which places them
		// before every annotated order in an ascending sort.
		int annotatedOrdinal;
		
		final MessageBodyMember messageBodyMember = messageMember.getAnnotation(MessageBodyMember.class);
		if (messageBodyMember != null) {
			annotatedOrdinal = messageBodyMember.order(); 
		} else {
			final DataMember dataMember = messageMember.getAnnotation(DataMember.class);
			if (dataMember != null)
				annotatedOrdinal = dataMember.order(); 
			else annotatedOrdinal = Integer.MIN_VALUE;
		}
		
		return annotatedOrdinal;
	}

	
	/**
	 * Fields are checked in array order and the first match wins. A field's Java name matches even
	 * without any annotation, so an earlier field's plain name can shadow a later field's
	 * annotated name. Returns null when nothing matches.
	 */
	public static Field getMessageMemberByName(
		Field[] messageMembers,
		String messageMemberName) {
		
		for (Field f : messageMembers) {
			MessageHeader messageHeader = f.getAnnotation(MessageHeader.class);
			if (messageHeader != null && messageMemberName.equals(messageHeader.name()))
				return f;
			
			MessageBodyMember messageBodyMember = f.getAnnotation(MessageBodyMember.class);
			if (messageBodyMember != null && messageMemberName.equals(messageBodyMember.name()))
				return f;
			
			DataMember dataMember = f.getAnnotation(DataMember.class);
			if (dataMember != null && messageMemberName.equals(dataMember.name())
				|| messageMemberName.equals(f.getName()))
				return f;
		}
		return null;
	}

	public static Field getMessageMemberByName(
		Class<?> messageType,
		String messageMemberName) {
		// getFields sees only public fields, inherited ones included.
		return getMessageMemberByName(messageType.getFields(), messageMemberName);
	}
		

	/**
	 * Precedence is MessageContract wrapperName, then DataContract name, then the simple class
	 * name. A MessageContract with an empty wrapperName never consults DataContract.
	 */
	public static String getMessageTypeName(
		Class<?> messageType) {
		
		// The name defaults to the name of the message class type
		String typeName = messageType.getSimpleName(); 
		
		// Extract the name from the MessageContract annotation
		// if defined on the specified class type.
		MessageContract messageContractAnnotation = messageType.getAnnotation(MessageContract.class);
		// If the class type is decorated with datacontract
		// anotation, uses it otherwise use annotation defaults.
		if (messageContractAnnotation != null)
			typeName = (StringHelper.isNullOrEmpty(messageContractAnnotation.wrapperName()) 
				? typeName 
				: messageContractAnnotation.wrapperName()); 
		else {
			DataContract dataContractAnnotation = messageType.getAnnotation(DataContract.class);
			if (dataContractAnnotation != null) {
				typeName = (StringHelper.isNullOrEmpty(dataContractAnnotation.name()) 
					? typeName 
					: dataContractAnnotation.name()); 
			}
		}
		
		return typeName;
	}

	
	/**
	 * Uses the same precedence as the type name, but falls back to "" rather than a class-derived
	 * value.
	 */
	public static String getMessageTypeNamespace(
		Class<?> messageType) {
		
		// The namespace defaults to empty string
		String typeNamespace = ""; 
		
		// Extract the namespace from the MessageContract annotation
		// if defined on the specified class type.
		MessageContract messageContractAnnotation = messageType.getAnnotation(MessageContract.class);
		// If the class type is decorated with datacontract
		// anotation, uses it otherwise use annotation defaults.
		if (messageContractAnnotation != null)
			typeNamespace = (StringHelper.isNullOrEmpty(messageContractAnnotation.wrapperNamespace()) 
				? ""
				: messageContractAnnotation.wrapperNamespace()); 
		else {
			DataContract dataContractAnnotation = messageType.getAnnotation(DataContract.class);
			if (dataContractAnnotation != null) {
				typeNamespace = (StringHelper.isNullOrEmpty(dataContractAnnotation.namespace()) 
					? ""
					: dataContractAnnotation.namespace()); 
			}
		}
		
		return typeNamespace;
	}

	/**
	 * Both name and namespace must match exactly. The first match in the annotation's type order
	 * wins, and null means no match.
	 */
	public static Class<?> getKnownTypeByName(
		KnownType annotation,
		String knownTypeName,
		String knownTypeNamespace) {
		
		for (Class<?> currentKnownType : annotation.types()) {
			if (knownTypeName.equals(getMessageTypeName(currentKnownType)) 
				&& knownTypeNamespace.equals(getMessageTypeNamespace(currentKnownType)))
				return currentKnownType;
		}
		return null;
	}
}
