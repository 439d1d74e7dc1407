package account;

import exception.ImException;

/**
 * The chat layer was used with no logged-in user.
 */
public class NotLoggedInException extends ImException {

    public NotLoggedInException(String message) {
        super(message);
    }
}
