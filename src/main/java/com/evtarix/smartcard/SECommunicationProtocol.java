/*
 * Lists the transmission protocols a terminal can report as current.
 */
package com.evtarix.smartcard;

public enum SECommunicationProtocol {
    raw,
    t0,
    t1,
    t15,
    notAvailable,
}
