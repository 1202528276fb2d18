/*
 * Base for requests about one pass on that pass's own web service, at v1/devices/<device library
 * id>/registrations/<pass type id>/<serial number>. Every request sends the pass's authentication
 * token in an ApplePass Authorization header, and subclasses choose the request type and body.
 */
package app.request;

import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;

import java.util.Vector;

import app.cache.FileUrls;
import http.HttpHeader;
import http.HttpResponse;
import http.RequestListener;

public abstract class PassRequest extends HttpResponse {

    public final Pass pass;

    public PassRequest(Pass pass, RequestListener listener) {
        super(FileUrls.addTrailingSlash(pass.getWebServiceUrl()) + "v1/devices/" + Settings.getInstance().getDeviceLibraryId()
                + "/registrations/" + pass.getPassTypeIdentifier() + "/" + pass.getSerialNumber(), listener);
        this.pass = pass;
    }

    public Pass getPass() {
        return pass;
    }

    @Override
    public Vector<HttpHeader> getHeaders() {
        // A new Vector is built on each call, so a subclass can append its own headers to it.
        Vector<HttpHeader> headers = new Vector<HttpHeader>();
        headers.addElement(new HttpHeader("Authorization", "ApplePass " + pass.getAuthenticationToken()));
        return headers;
    }
}
