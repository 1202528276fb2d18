/*
 * One entry of GetServiceInstanceListResponse.serviceInstances, serialized under the DataMember
 * names. Status is a free string here, not an enum, and uid is a UUID.
 */
package com.evtarix.trustedservices.ws.securitydomain.v1_0_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;

import java.util.UUID;

@DataContract(namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/datacontract")
public class ServiceInstance {
	@DataMember(name = "Description")
    public String description;
	@DataMember(name = "PersoRecordID")
    public String persoRecordID;
	@DataMember(name = "Status")
    public String status;
	@DataMember(name = "UID")
    public UUID uid;
}
