/*
 * Builds the registrations URL for one pass type on a given web service, for this device's library
 * id. A nonzero tag is appended as passesUpdatedSince: tag 42 gives ...?passesUpdatedSince=42,
 * while 0 leaves the query off. getResponseData never returns null, because a missing body becomes
 * an empty array.
 */
package app.request;

import com.garvarix.passwallet.common.Settings;

import app.cache.FileUrls;
import http.HttpResponse;
import http.RequestListener;

public class PassTypeChangeRequest extends HttpResponse {

    public final String passTypeIdentifier;
    public final String webServiceUrl;

    public PassTypeChangeRequest(long tag, String passTypeIdentifier, String url, RequestListener listener) {
        super(FileUrls.addTrailingSlash(url) + "v1/devices/" + Settings.getInstance().getDeviceLibraryId()
                + "/registrations/" + passTypeIdentifier + (tag != 0 ? "?passesUpdatedSince=" + tag : ""), listener);
        this.passTypeIdentifier = passTypeIdentifier;
        this.webServiceUrl = url;
    }

    public String getWebServiceUrl() {
        return webServiceUrl;
    }

    public String getPassTypeIdentifier() {
        return passTypeIdentifier;
    }

    public byte[] getResponseData() {
        return getBody() != null ? getBody() : new byte[0];
    }
}
