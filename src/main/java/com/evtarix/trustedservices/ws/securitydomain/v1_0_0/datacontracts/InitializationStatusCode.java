/*
 * Status codes for an initialization reply. Each constant is mapped by @EnumMember to the
 * upper-case string used on the wire.
 */
package com.evtarix.trustedservices.ws.securitydomain.v1_0_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.EnumMember;

public enum InitializationStatusCode {
	@EnumMember("INVALID_CREDENTIAL")
    invalidCredential,
    @EnumMember("FURTHER_AUTHENTICAION_REQUIRED")
    furtherAuthenticationRequired,
    @EnumMember("TSM_SESSION_INITIALIZED")
    tsmSessionInitialized;
}
