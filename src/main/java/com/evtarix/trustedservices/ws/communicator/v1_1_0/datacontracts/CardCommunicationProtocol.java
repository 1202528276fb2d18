/*
 * Card transmission protocols, each serialized as the string in its EnumMember annotation.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.EnumMember;

public enum CardCommunicationProtocol {

	@EnumMember("T0")t0,
	@EnumMember("T1")t1,
	@EnumMember("T14")t14,
	@EnumMember("Other")other,
	@EnumMember("Unknown")unknown,
	
}
