package network;

/**
 * A reply body that could not be turned into the expected type. The source text is the url that
 * gave it.
 */
public class DataConvertException extends Exception {

    private final String sourceText;

    public DataConvertException(String sourceText, Throwable cause) {
        super("data convert exception:" + sourceText, cause);
        this.sourceText = sourceText;
    }

    public String getSourceText() {
        return sourceText;
    }
}
