/*
 * Operating system family for SecureElementInfo.osType, with OTHER covering any family not listed.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.EnumMember;

public enum OSType {

	@EnumMember("JAVA") java,
	@EnumMember("MULTOS") multos,
	@EnumMember("W4SC") w4sc,
	@EnumMember("MIFARE") mifare,
	@EnumMember("DESFire") desfire,
	@EnumMember("OTHER") other

}
