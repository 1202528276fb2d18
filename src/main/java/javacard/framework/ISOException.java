/*
 * Adds a static throwIt that builds and throws an instance with the given reason.
 */
package javacard.framework;

public class ISOException extends CardRuntimeException {
    public static void throwIt(short reason) {
        throw new ISOException(reason);
    }

    public ISOException(short reason) {
        super(reason);
    }
}
