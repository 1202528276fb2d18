/*
 * Download request that fetches a pass again from its pass URL into a folder, as a FileResponse
 * carrying the request id and priority the queue tracks. The constructor builds the headers once.
 * They hold the ApplePass authorization with the pass's token, plus If-Modified-Since when the
 * pass has a last-updated time. getHeaders, getPriority and getRequestId hand those stored values
 * to whatever sends the request.
 */
package request;

import com.garvarix.passwallet.common.dataobjects.Pass;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import http.HttpHeader;
import logging.Logger;
import http.FileResponse;
import http.RequestListener;

import uk.co.obvetia.ravlib.platform.porting.RavSimpleDateFormat;

public class PassFileRequest extends FileResponse
        implements PassRequest {

    public final int requestId;
    public final int priority;
    public final Pass pass;
    public final Vector<HttpHeader> headers;

    public PassFileRequest(Pass pass, String folder,
            RequestListener listener, int requestId,
            int priority) {
        super(pass.getPassUrl(), folder, listener);

        Logger.d("PassUpdateRequest", "[UPDATE] updating pass " + pass.getSerialNumber() + " into folder " + folder);
        Logger.d("PassUpdateRequest", "[UPDATE] pass last updated : " + pass.getDateServerLastModified());

        this.requestId = requestId;
        this.priority = priority;
        this.pass = pass;
        headers = new Vector<HttpHeader>();
        headers.addElement(new HttpHeader("Authorization",
                "ApplePass " + pass.getAuthenticationToken()));
        // When getPassesUpdatedSince() is 0, the header is left out and the request is
        // unconditional.
        if (pass.getPassesUpdatedSince() != 0) {
            headers.addElement(new HttpHeader("If-Modified-Since", formatModifiedDate(pass)));
        }
    }

    public Pass getPass() {
        return pass;
    }

    // Formats the timestamp as an HTTP date in UTC
    public final String formatModifiedDate(Pass pass) {
        long dateTimeModified = pass.getPassesUpdatedSince();
        // The pattern gives the RFC 1123 form used by HTTP dates, with the zone as the literal
        // text GMT. Day and month names come from the locale that LocaleHelper.localeForId returns
        // for 11.
        final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";
        DateFormat sdf = new RavSimpleDateFormat(DATE_FORMAT, 11);

        Date date = new Date(dateTimeModified);
        // The zone must be set before format; otherwise the device's zone would be used while the
        // text still says GMT.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(date);
    }

    // <editor-fold defaultstate="collapsed" desc=" Override methods ">
    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public Vector<HttpHeader> getHeaders() {
        return headers;
    }

    @Override
    public int getRequestId() {
        return requestId;
    }
    // </editor-fold>
}
