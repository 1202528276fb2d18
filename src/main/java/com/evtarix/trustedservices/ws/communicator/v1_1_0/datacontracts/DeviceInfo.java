/*
 * Describes a device by its DeviceType, NFC or PCSC, plus free-text manufacturer, model, name and
 * unique identifier. Every field is public and stays null until set.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;

@DataContract(namespace = "http://namespaces.vendor.example/webservices/communicators/datacontracts")
public class DeviceInfo {

	@DataMember(name = "DeviceType")
	public DeviceType deviceType;

	@DataMember(name = "Manufacturer")
	public String manufacturer;

	@DataMember(name = "Model")
	public String model;

	@DataMember(name = "Name")
	public String name;

	@DataMember(name = "UniqueID")
	public String uniqueID;

}
