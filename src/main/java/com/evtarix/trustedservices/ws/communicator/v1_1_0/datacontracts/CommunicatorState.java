/*
 * Lifecycle states of a communicator, running from uninitialize through waitCommandRequest and
 * waitCommandResponse to finalized and disposed. Each state is serialized as the string in its
 * EnumMember annotation.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.EnumMember;

public enum CommunicatorState {
	
	@EnumMember("Uninitialize") uninitialize,
	@EnumMember("PreInitialized") preInitialized,
	@EnumMember("Initialized") initialized,
	@EnumMember("WaitCommandRequest") waitCommandRequest,
	@EnumMember("WaitCommandResponse") waitCommandResponse,
	@EnumMember("Finalized") finalized,
	@EnumMember("Disposed") disposed
	
}
