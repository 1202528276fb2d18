/*
 * Reports provisioning progress as an integer value within a minimum-to-maximum range, plus a
 * message and a hash algorithm name. The class does not check that the value lies inside the
 * range.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;

@DataContract(namespace = "http://namespaces.vendor.example/webservices/communicators/datacontracts")
public class ProvisioningProgress {

	@DataMember(name="HashAlgorithmName")
	public HashAlgorithmName hashAlgorithmName;

	@DataMember(name="Maximum")
	public int maximum;

	@DataMember(name="Message")
	public String message;

	@DataMember(name="Minimum")
	public int minimum;

	/**
	 * All three int fields default to 0, so an unset progress reads as value 0 within the range 0
	 * to 0.
	 */
	@DataMember(name="Value")
	public int value;
	
}
