package passupdate;

import request.Request;

import net.HttpResponse;
import callback.RequestListener;

public class PassRequest extends HttpResponse implements Request {

    public final int requestId;
    public final int maxRetries;
    public boolean enabled;

    public PassRequest(String passUrl, RequestListener listener,  int requestId,
               int maxRetries, boolean enabled) {
        super(passUrl, listener);
        this.requestId = requestId;
        this.maxRetries = maxRetries;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // <editor-fold defaultstate="collapsed" desc=" Override methods ">
    @Override
    public int getMaxRetries() {
        return maxRetries;
    }

    @Override
    public int getRequestId() {
        return requestId;
    }
    // </editor-fold>
}
