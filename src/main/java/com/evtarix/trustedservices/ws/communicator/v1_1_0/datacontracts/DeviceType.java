/*
 * Tells NFC devices apart from PCSC devices, serialized by the EnumMember strings.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.EnumMember;

public enum DeviceType {

	@EnumMember("NFC") nfc,
	@EnumMember("PCSC") pcsc
	
}
