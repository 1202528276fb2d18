/*
 * Platform family of a secure element, serialized as GP or MULTOS.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.EnumMember;

public enum PlatformType {
	
	@EnumMember("GP") gp,
	@EnumMember("MULTOS") multos;

}
