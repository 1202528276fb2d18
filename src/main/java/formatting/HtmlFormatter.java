/*
 * Converts each CRLF, CR or LF line break to a single HTML line-break element.
 */
package formatting;

import app.text.Text;

public class HtmlFormatter {

    public static Text formatText(Text text) {
        return text.replaceTextRegex("\r\n|\r|\n", "<br>");
    }
}
