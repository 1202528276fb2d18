/*
 * Data contract holding a string payload together with a compress flag and an encoding name, each
 * public field mapped to an element of the given name.
 */
package com.evtarix.ws.datacontracts;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;

@DataContract(namespace = "http://namespaces.evtarix.com/webservices/datacontracts", name = "BinaryDataObject")
public class BinaryDataObject {
    @DataMember(name = "compress")
    public boolean compress;

    @DataMember(name = "dataContent")
    public String dataContent;

    @DataMember(name = "encoding")
    public String encoding;
}
