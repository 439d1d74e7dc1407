package exception;

/**
 * A failure of the chat (IM) layer.
 */
public class ImException extends Exception {

    public ImException(String message) {
        super(message);
    }
}
