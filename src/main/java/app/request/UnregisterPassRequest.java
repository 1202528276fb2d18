/*
 * Unregisters this device from one pass: the same URL and Authorization header as PassRequest,
 * with request type 4 and no body or headers of its own.
 */
package app.request;

import com.garvarix.passwallet.common.dataobjects.Pass;

import http.RequestListener;

public class UnregisterPassRequest extends PassRequest {

    public UnregisterPassRequest(Pass pass, RequestListener listener) {
        super(pass, listener);
    }

    @Override
    public int getRequestType() {
        return 4;
    }
}
