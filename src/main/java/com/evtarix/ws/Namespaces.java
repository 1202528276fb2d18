/*
 * Holds the XML namespace URIs of the web-service contracts as string constants, grouped by area:
 * general data contracts, communicator data, service and message contracts, and card-enrolment
 * data, service and message contracts.
 */
package com.evtarix.ws;

public class Namespaces {

	public static final String WS_DATA_CONTRACTS_NAMESPACE = 
			"http://namespaces.vendor.example/webservices/datacontracts";
	
	public static final String WS_COMMUNICATORS_DATA_CONTRACTS_NAMESPACE = 
			"http://namespaces.vendor.example/webservices/communicators/datacontracts";
	
	public static final String WS_COMMUNICATORS_SERVICE_CONTRACTS_NAMESPACE = 
			"http://namespaces.vendor.example/webservices/communicators/servicecontracts";
	
	/**
	 * Spellings differ between groups, for example messagescontracts here against messagecontract
	 * for card enrolment, so copy each value exactly rather than deriving one from another.
	 */
	public static final String WS_COMMUNICATORS_MESSAGE_CONTRACTS_NAMESPACE = 
			"http://namespaces.vendor.example/webservices/communicators/messagescontracts";
	
	public static final String WS_CARD_ENROLMENT_DATA_CONTRACTS_NAMESPACE = 
			"http://namespaces.vendor.example/webservices/cardenrolment/datacontract";
	
	public static final String WS_CARD_ENROLMENT_SERVICE_CONTRACTS_NAMESPACE = 
			"http://namespaces.vendor.example/webservices/cardenrolment/servicecontracts";
	
	public static final String WS_CARD_ENROLMENT_MESSAGE_CONTRACTS_NAMESPACE = 
			"http://namespaces.vendor.example/webservices/cardenrolment/messagecontract";
}
