/*
 * Instructions a ClientCommand can carry: nop and enablePackaging alongside the card operations
 * connect, disconnect, reset, eject and transmit.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.EnumMember;

public enum RemoteInstruction {

	@EnumMember("NOP") nop,
	@EnumMember("EnablePackaging") enablePackaging,
	@EnumMember("Connect") connect,
	@EnumMember("Disconnect") disconnect,
	@EnumMember("Reset") reset,
	@EnumMember("Eject") eject,
	@EnumMember("Transmit") transmit
	
}
