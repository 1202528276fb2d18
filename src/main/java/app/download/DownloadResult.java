/*
 * Holds the outcome of a download, either as a domain and a code or as a code and a message. The
 * second constructor fixes domain at 0, and the first leaves message null, which toString then
 * omits: domain 3, code 404 prints "DownloadResult domain 3 code 404". Only detail can change, and
 * it starts null.
 */
package app.download;

public class DownloadResult {

    public final int domain;
    public final int code;
    public final String message;
    public String detail;

    public DownloadResult(int domain, int code) {
        this.domain = domain;
        this.code = code;
        this.message = null;
    }

    public DownloadResult(int code, String message) {
        this.domain = 0;
        this.code = code;
        this.message = message;
    }

    public int getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        return "DownloadResult domain " + domain + " code " + code + (message != null ? " " + message : "");
    }
}
