/*
 * Selects a cold or warm reset. Each Java constant name matches its wire string exactly.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.EnumMember;

public enum ResetMode {

	@EnumMember("RESET_COLD") RESET_COLD,
	@EnumMember("RESET_WARM") RESET_WARM
	
}
