// Stand-in for the AltBeacon Android Beacon Library (org.altbeacon.beacon.Identifier): one part of a
// beacon's id (the proximity UUID, the major or the minor).
package org.altbeacon.beacon;

public class Identifier {
    private final String value;

    private Identifier(String value) {
        this.value = value;
    }

    public static Identifier parse(String value) {
        return new Identifier(value.trim().toLowerCase());
    }

    public static Identifier fromInt(int value) {
        return new Identifier(Integer.toString(value));
    }

    public int toInt() {
        return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && ((Identifier) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
