/*
 * Registers or unregisters this device's push id with the remote notifier's server, and enable
 * chooses the register or unregister endpoint. The JSON body names the token, the notifier's id as
 * senderId and the platform android, and request type 2 is used either way. isRegistered turns the
 * status into the device's resulting state. responseString reads the pushToken and
 * deviceLibraryIdentifier that the answer may carry.
 */
package app.request;

import com.garvarix.passwallet.notification.remote.PushSubscription;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import app.canvas.PassHelper;
import http.HttpHeader;
import http.HttpResponse;
import http.RequestListener;

public class RegistrationRequest extends HttpResponse {

    public final String fcmId;
    public final boolean enable;
    public final String senderId;

    public RegistrationRequest(String fcmId, boolean enable, RequestListener listener) {
        super(PassHelper.getRemoteNotifier().getServerUrl() + "api/v1/device/" + (enable ? "register" : "unregister"), listener);
        this.fcmId = fcmId;
        this.enable = enable;
        // Read once at construction, so the body names the notifier current when the request was
        // made, even if it changes before the request is sent.
        this.senderId = PassHelper.getRemoteNotifier().getId();
    }

    @Override
    public int getRequestType() {
        return 2;
    }

    @Override
    public Vector<HttpHeader> getHeaders() {
        Vector<HttpHeader> headers = new Vector<HttpHeader>();
        headers.addElement(new HttpHeader("Content-Type", "application/json"));
        return headers;
    }

    @Override
    public byte[] getRequestBody() {
        try {
            JSONObject body = new JSONObject();
            body.put("token", fcmId);
            body.put("senderId", senderId);
            body.put("platform", "android");
            return body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // the device is registered after a successful register, or after an unregister that failed
    public boolean isRegistered() {
        // Worked cases: register answered 201 gives true == true, so true; unregister answered 500
        // gives false == false, so true; unregister answered 200 gives true == false, so false.
        return (getStatusCode() / 100 == 2) == enable;
    }

    public boolean hasDeviceDetails() {
        // Both values have to be present; if either is missing or the body does not parse, the
        // result is false.
        return getDeviceToken() != null && getDeviceLibraryId() != null;
    }

    public String getDeviceToken() {
        return responseString("pushToken");
    }

    public String getDeviceLibraryId() {
        return responseString("deviceLibraryIdentifier");
    }

    private String responseString(String key) {
        try {
            // A missing body is parsed as no text and, like malformed JSON, ends in the catch with
            // null.
            JSONObject json = new JSONObject(new String(getBody() != null ? getBody() : new byte[0], StandardCharsets.UTF_8));
            // The has check makes an absent key give null without raising an exception.
            return json.has(key) ? json.getString(key) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
