/*
 * Data contract pairing a major and a minor version number, serialized as elements named Major and
 * Minor.
 */
package com.evtarix.ws.datacontracts;

import com.evtarix.runtime.serialization.annotation.DataContract;
import com.evtarix.runtime.serialization.annotation.DataMember;

@DataContract(namespace = "http://namespaces.evtarix.com/webservices/datacontracts")
public class ServiceVersion {
    @DataMember(name = "Major")
    public int major;
    @DataMember(name = "Minor")
    public int minor;
}
