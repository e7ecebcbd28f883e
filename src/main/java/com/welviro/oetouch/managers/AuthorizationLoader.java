package com.welviro.oetouch.managers;

import android.content.Context;

import com.welviro.oetouch.model.UserAuthorizations;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.ObjectRequest;

/**
 * Asks the server whether the signed-in salesperson may still use the app. Runs on the calling
 * (background) thread.
 */
public class AuthorizationLoader {

    /**
     * When the server cannot be asked, the answer is the empty one, which does not authorize.
     */
    public static UserAuthorizations load(Context context) {
        ObjectRequest<UserAuthorizations> request = ObjectRequest.GET("/commerce/users/authorizations", UserAuthorizations.class);
        NovoRestCall.Response<UserAuthorizations> response = new NovoRestCall<>(request).execute(context);
        if (response.error != null || response.result == null) {
            return new UserAuthorizations();
        }
        return response.result;
    }
}
