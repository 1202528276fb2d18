// Stand-in for the AltBeacon Android Beacon Library (org.altbeacon.beacon.Beacon): a beacon seen in
// range, identified by id1 (proximity UUID), id2 (major) and id3 (minor).
package org.altbeacon.beacon;

import java.util.Objects;

/**
 * Holds just three identifiers, whereas the library's Beacon keeps a list of any number of them
 * plus RSSI, transmit power, distance and Bluetooth address.
 */
public class Beacon {
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;

    private Beacon(Identifier id1, Identifier id2, Identifier id3) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon b = (Beacon) o;
        return Objects.equals(id1, b.id1) && Objects.equals(id2, b.id2) && Objects.equals(id3, b.id3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id1, id2, id3);
    }

    @Override
    public String toString() {
        return "id1: " + id1 + " id2: " + id2 + " id3: " + id3;
    }

    public static class Builder {
        private Identifier id1;
        private Identifier id2;
        private Identifier id3;

        public Builder setId1(String id) {
            id1 = Identifier.parse(id);
            return this;
        }

        public Builder setId2(String id) {
            id2 = Identifier.parse(id);
            return this;
        }

        public Builder setId3(String id) {
            id3 = Identifier.parse(id);
            return this;
        }

        public Beacon build() {
            return new Beacon(id1, id2, id3);
        }
    }
}
