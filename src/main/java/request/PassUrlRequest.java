/*
 * HTTP request for a pass URL that carries the PassRequest id and priority, plus a local flag that
 * the caller sets and reads back through isLocal.
 */
package request;

import http.HttpResponse;
import http.RequestListener;

public class PassUrlRequest extends HttpResponse implements PassRequest {

    public final int requestId;
    public final int priority;
    /**
     * Unlike the id and priority, this field is not final, so it can change after construction.
     */
    public boolean local;

    public PassUrlRequest(String passUrl, RequestListener listener,  int requestId,
               int priority, boolean local) {
        super(passUrl, listener);
        this.requestId = requestId;
        this.priority = priority;
        this.local = local;
    }

    public boolean isLocal() {
        return local;
    }

    // <editor-fold defaultstate="collapsed" desc=" Override methods ">
    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int getRequestId() {
        return requestId;
    }
    // </editor-fold>
}
