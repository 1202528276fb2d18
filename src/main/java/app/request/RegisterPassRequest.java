/*
 * Registers this device for one pass with the pass's web service. It uses request type 2 on the
 * PassRequest URL, keeps its Authorization header, adds a JSON content type, and sends
 * {"pushToken": <device token>} in UTF-8.
 */
package app.request;

import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import http.HttpHeader;
import http.RequestListener;

public class RegisterPassRequest extends PassRequest {

    public RegisterPassRequest(Pass pass, RequestListener listener) {
        super(pass, listener);
    }

    @Override
    public int getRequestType() {
        return 2;
    }

    @Override
    public Vector<HttpHeader> getHeaders() {
        // Appending to the parent's Vector keeps Authorization first and adds Content-Type after
        // it.
        Vector<HttpHeader> headers = super.getHeaders();
        headers.addElement(new HttpHeader("Content-Type", "application/json"));
        return headers;
    }

    @Override
    public byte[] getRequestBody() {
        try {
            JSONObject body = new JSONObject();
            body.put("pushToken", Settings.getInstance().getDeviceToken());
            return body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            // put throws JSONException only for a null key or a non-finite number, and neither is
            // possible for this body; the wrap turns that checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
