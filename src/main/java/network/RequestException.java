package network;

/**
 * A request that failed in transport (no connection, timeout, broken stream), with the url it was
 * sent to and the error underneath.
 */
public class RequestException extends Exception {

    private final String url;
    private final Exception err;

    public RequestException(String url, Exception err) {
        super(url + ":" + err, err);
        this.url = url;
        this.err = err;
    }

    public String getUrl() {
        return url;
    }

    public Exception getErr() {
        return err;
    }
}
