/*
 * Mutable string holder; append treats unset text as empty, and toString may return null.
 */
package core;

public class TextBase {
    protected String text;

    public void setText(String s) {
        text = s;
    }

    public void append(Object o) {
        text = (text == null ? "" : text) + o;
    }

    @Override
    public String toString() {
        return text;
    }
}
