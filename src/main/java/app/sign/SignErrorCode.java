package app.sign;

/**
 * Which step of the sign-in flow failed.
 */
public enum SignErrorCode {
    ERROR_FOR_SIGN_INFO, ERROR_FOR_SIGNING, ERROR_FOR_PRIZE
}
