/*
 * Checked exception for authentication failures; it carries only a message.
 */
package app.exception;

/**
 *	认证异常
 *
 */
public class AuthException extends Exception {
	public AuthException(String msg){
		super(msg);
	}
}
