/*
 * Turns every CRLF, CR or LF line break into one HTML <br>; CRLF is tried first, so it gives one
 * <br>, not two.
 */
package qa;

public class PassNotifier {

    public static String prepareText(String text) {
        return text.replaceAll("\r\n|\r|\n", "<br>");
    }
}
