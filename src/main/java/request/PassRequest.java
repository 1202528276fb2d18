/*
 * Id and priority that pass requests expose, as PassFileRequest and PassUrlRequest do.
 */
package request;

public interface PassRequest {
    int getRequestId();

    int getPriority();
}
