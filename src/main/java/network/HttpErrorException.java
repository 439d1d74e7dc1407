package network;

/**
 * An HTTP reply whose status is not 2xx. The message is the requested url.
 */
public class HttpErrorException extends Exception {

    private final int responseCode;

    public HttpErrorException(String url, int responseCode) {
        super(url);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
