/*
 * Provision reply. Its Status and TsmSessionInfo come from InitializeTsmResponseBase through
 * ServiceInstanceOperationResponseBase.
 */
package com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
isWrapped = true, 
wrapperName = "ProvisionServiceInstanceResponse", 
wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class ProvisionServiceInstanceResponse 
extends ServiceInstanceOperationResponseBase {

}
