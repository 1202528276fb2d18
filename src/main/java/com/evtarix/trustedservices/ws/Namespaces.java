/*
 * Holds the XML namespace strings the web service contracts refer to, as public constants. They
 * are grouped as one shared data contract namespace, then data, message and service contract
 * namespaces for card enrolment and for the communicators, plus one final constant.
 */
package com.evtarix.trustedservices.ws;

public class Namespaces {
	// region static members

	public static final String WS_DATA_CONTRACTS_NAMESPACE = "http://namespaces.evtarix.com/webservices/datacontracts";
	/**
	 * These three constants share a common prefix and differ only in their last path segment.
	 */
	public static final String WS_CARD_ENROLMENT_DATA_CONTRACTS_NAMESPACE = "http://namespaces.evtarix.com/webservices/cardenrolment/datacontract";
	public static final String WS_CARD_ENROLMENT_MESSAGE_CONTRACTS_NAMESPACE = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract";
	public static final String WS_CARD_ENROLMENT_SERVICE_CONTRACTS_NAMESPACE = "http://namespaces.evtarix.com/webservices/cardenrolment/servicecontracts";

	/**
	 * Same pattern as the card enrolment group, under a communicators path.
	 */
	public static final String WS_COMMUNICATORS_DATA_CONTRACTS_NAMESPACE = "http://namespaces.evtarix.com/webservices/communicators/datacontracts";
	public static final String WS_COMMUNICATORS_MESSAGE_CONTRACTS_NAMESPACE = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts";
	public static final String WS_COMMUNICATORS_SERVICE_CONTRACTS_NAMESPACE = "http://namespaces.evtarix.com/webservices/communicators/servicecontracts";
	public static final String WS_TEMPURI_ORG = "http://tempuri.org/";

	// endregion
}
