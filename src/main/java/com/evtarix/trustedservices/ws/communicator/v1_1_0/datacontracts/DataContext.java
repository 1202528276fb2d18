/*
 * Data contract that carries a byte buffer, an identifier for it, a HashAlgorithmName and a
 * signature as raw bytes. The class only groups these values and neither computes nor checks the
 * signature.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;

@DataContract(namespace = "http://namespaces.vendor.example/webservices/communicators/datacontracts")
public class DataContext {

	@DataMember(name = "DataBuffer")
	public byte[] dataBuffer;

	@DataMember(name = "DataIdentifier")
	public String dataIdentifier;

	@DataMember(name = "HashAlgorithmName")
	public HashAlgorithmName hashAlgorithmName;

	@DataMember(name = "Signature")
	public byte[] signature;

}
