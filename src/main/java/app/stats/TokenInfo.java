/*
 * Holds a token and its creation time; the token can only be read and the time only set.
 */
package app.stats;

import java.io.Serializable;

public class TokenInfo implements Serializable {

    private String token;
    
    private long createTime;
    
    public String getToken() {
        return token;
    }
    
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

}
