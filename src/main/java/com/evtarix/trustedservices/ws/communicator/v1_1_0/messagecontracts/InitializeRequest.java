/*
 * Request message whose wrapped body carries six members: two UUID identifiers, a free-form
 * operation string and three descriptive objects of types DataContext, DeviceInfo and
 * SecureElementInfo. Headers for the sequence number and session GUID come from
 * RequestMessageBase. The fields are public, with no defaults or checks, so any member left unset
 * stays null.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.messagecontracts;

import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.DataContext;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.DeviceInfo;
import com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts.SecureElementInfo;
import com.evtarix.ws.annotations.MessageBodyMember;
import com.evtarix.ws.annotations.MessageContract;

import java.util.UUID;

@MessageContract(isWrapped = true, wrapperNamespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", wrapperName = "InitializeRequest")
public class InitializeRequest extends RequestMessageBase {
    /**
     * UUID fields stay null unless set; no format or range check is made here.
     */
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "CustomerID")
    public UUID customerID;
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "DataContext")
    public DataContext dataContext;
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "DeviceInfo")
    public DeviceInfo deviceInfo;
    /**
     * A plain string; this class does not limit which values it may hold.
     */
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "Operation")
    public String operation;
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "ProductID")
    public UUID productID;
    @MessageBodyMember(namespace = "http://namespaces.evtarix.com/webservices/communicators/messagescontracts", name = "SecureElementInfo")
    public SecureElementInfo secureElementInfo;
}
