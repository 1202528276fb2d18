/*
 * Adds no members to InitializeTsmResponseBase; it is the shared parent of the Provision and
 * Terminate responses.
 */
package com.evtarix.trustedservices.ws.securitydomain.v1_0_0.messagecontracts;

import com.evtarix.ws.annotations.MessageContract;

@MessageContract(
isWrapped = true, 
wrapperName = "ServiceInstanceOperationResponseBase", 
wrapperNamespace = "http://namespaces.evtarix.com/webservices/cardenrolment/messagecontract")
public class ServiceInstanceOperationResponseBase 
extends InitializeTsmResponseBase {

}
