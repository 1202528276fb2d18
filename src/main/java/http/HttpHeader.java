/*
 * Pairs a header name with an untyped value, exposed through public fields and getters.
 */
package http;

public class HttpHeader {

    public String name;
    public Object value;
    
    public HttpHeader(String name, Object value) {
        this.name = name;
        this.value = value;
    }
    
    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // String concatenation turns a null name or value into the text null.
        return name + ", " + value;
    }
}
