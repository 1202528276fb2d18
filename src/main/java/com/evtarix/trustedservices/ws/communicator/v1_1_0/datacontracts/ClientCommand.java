/*
 * Data contract that pairs a RemoteInstruction with its parameter. The parameter field has the
 * ClientCommandParameter base type, so it can hold any of that type's listed subclasses.
 */
package com.evtarix.trustedservices.ws.communicator.v1_1_0.datacontracts;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;

@DataContract(namespace = "http://namespaces.vendor.example/webservices/communicators/datacontracts")
public class ClientCommand {

    @DataMember(name = "Instruction")
    public RemoteInstruction instruction;

    @DataMember(name = "Parameter")
    public ClientCommandParameter parameter;

}
