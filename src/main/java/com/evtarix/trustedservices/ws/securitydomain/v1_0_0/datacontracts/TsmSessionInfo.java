/*
 * Session details returned in InitializeTsmResponseBase.tsmSessionInfo: an endpoint string,
 * session GUID, communicator state, service version and next sequence number. The fields are
 * public and set directly by the serializer or by callers.
 */
package com.evtarix.trustedservices.ws.securitydomain.v1_0_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.CommunicatorState;
import com.evtarix.ws.datacontracts.ServiceVersion;

import java.util.UUID;

@DataContract(namespace = "http://namespaces.evtarix.com/webservices/cardenrolment/datacontract")
public class TsmSessionInfo {
	@DataMember(name = "Endpoint")
    public String endpoint;
	/**
	 * Primitive int, so it reads 0 on a fresh object rather than null when nothing has been
	 * assigned.
	 */
	@DataMember(name = "NextSequenceNumber")
    public int nextSequenceNumber;
	@DataMember(name = "SessionGuid")
    public UUID sessionGuid;
	@DataMember(name = "State")
    public CommunicatorState state;
	@DataMember(name = "Version")
    public ServiceVersion version;
}
