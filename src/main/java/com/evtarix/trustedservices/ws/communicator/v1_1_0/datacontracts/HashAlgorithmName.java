/*
 * Hash algorithm names used by DataContext and ProvisioningProgress, each serialized as the
 * upper-case string in its EnumMember annotation.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.EnumMember;

public enum HashAlgorithmName {

	@EnumMember("SHA") sha,
	@EnumMember("SHA1") sha1,
	@EnumMember("MD5") md5,
	@EnumMember("SHA256") sha256,
	@EnumMember("SHA384") sha384,
	@EnumMember("SHA512") sha512;
	
}
