/*
 * Runtime exception that carries a short reason code, kept in one static field, so every instance,
 * constructor and setter reads and writes the same shared value.
 */
package javacard.framework;

public class CardRuntimeException extends RuntimeException {
    private static short reason;

    public static void throwIt(short reason) {
        CardRuntimeException.reason = reason;
    }

    public CardRuntimeException(short reason) {
        CardRuntimeException.reason = reason;
    }

    public void setReason(short reason) {
        CardRuntimeException.reason = reason;
    }

    public short getReason() {
        return reason;
    }
}
