/*
 * Describes a secure element. It holds the Atr bytes, the transmission protocol, the IMSI, the
 * manufacturer and name, and the OS and platform, each given both as free text and as an enum. It
 * also holds their versions and a unique identifier.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;

@DataContract(namespace = "http://namespaces.vendor.example/webservices/communicators/datacontracts")
public class SecureElementInfo {

	@DataMember(name = "Atr")
	public byte[] atr;

	@DataMember(name = "CardCommunicationProtocol")
	public CardCommunicationProtocol cardCommunicationProtocol;

	@DataMember(name = "Imsi")
	public String imsi;

	@DataMember(name = "Manufacturer")
	public String manufacturer;

	@DataMember(name = "Name")
	public String name;

	/**
	 * os is free text kept beside the osType enum, and nothing here keeps the two in line. The
	 * same holds for platform and platformType, so either member of each pair may be set without
	 * the other.
	 */
	@DataMember(name = "OS")
	public String os;

	@DataMember(name = "OSType")
	public OSType osType;

	@DataMember(name = "OSVersion")
	public String osVersion;

	@DataMember(name = "Platform")
	public String platform;

	@DataMember(name = "PlatformType")
	public PlatformType platformType;

	@DataMember(name = "PlatformVersion")
	public String platformVersion;

	@DataMember(name = "UniqueId")
	public String uniqueId;

}
