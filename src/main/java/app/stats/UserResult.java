/*
 * Wraps a UserInfo with an int result type and an isCancerUser flag, each read through its own
 * getter.
 */
package app.stats;

import java.io.Serializable;

public class UserResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	private UserInfo user;
	private int resultType;
	
	private boolean isCancerUser;
	
	public UserInfo getUser() {
		return user;
	}

	public int getResultType() {
		return resultType;
	}
	
	public boolean isCancerUser() {
		return isCancerUser;
	}
	
}
