// Stand-in for the AltBeacon Android Beacon Library (org.altbeacon.beacon.BeaconParser): the
// stand-in BeaconManager does not parse radio packets, so the layout is only kept.
package org.altbeacon.beacon;

public class BeaconParser {
    private String layout;

    public BeaconParser setBeaconLayout(String layout) {
        this.layout = layout;
        return this;
    }
}
