/*
 * Holds one login permission flag as a JSON model; being a primitive, the flag is false until set.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * What the signed-in user is authorized for.
 */
@JsonModel
public class UserAuthorizations {
    private boolean authorizedForLogin;

    public boolean isAuthorizedForLogin() {
        return authorizedForLogin;
    }

    public void setAuthorizedForLogin(boolean authorizedForLogin) {
        this.authorizedForLogin = authorizedForLogin;
    }
}
