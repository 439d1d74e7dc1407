/*
 * Holds an app id and a secret string as a serializable bean. Both are plain get/set pairs with no
 * checks, so either may be null.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BaiduAdInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String secret;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
