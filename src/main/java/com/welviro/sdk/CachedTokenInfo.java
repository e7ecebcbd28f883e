/*
 * Holds a session token with its subscriber id, account id, license-check date and cached user id,
 * and stores it in the SDK session store as one object keyed by its class. cache writes the
 * current instance, recallToken reads it back and clearToken removes it. recallToken returns an
 * empty instance instead of null, and a token counts as valid only when an account id is present.
 */
package com.welviro.sdk;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

@JsonModel
public class CachedTokenInfo {

    private String token;

    private String subscriberId;
    private String accountId;
    private Date licenseCheckDate;
    private String cachedUserId;

    @JsonIgnore
    public boolean isValidToken() {
        // Validity rests only on accountId, so an instance with a token but no account id still
        // reports false.
        return !StringUtils.isNullOrEmpty(accountId);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Date getLicenseCheckDate() {
        return licenseCheckDate;
    }

    public void setLicenseCheckDate(Date licenseCheckDate) {
        this.licenseCheckDate = licenseCheckDate;
    }

    public String getCachedUserId() {
        return cachedUserId;
    }

    public void setCachedUserId(String cachedUserId) {
        this.cachedUserId = cachedUserId;
    }

    public void cache() {
        NovoSdk.getSessionStore().cacheObject(this);
    }

    public static CachedTokenInfo recallToken() {
        CachedTokenInfo tokenInfo = NovoSdk.getSessionStore().loadObject(CachedTokenInfo.class);
        // Returns a blank instance instead of null, so callers can use its getters right away;
        // that instance's isValidToken is false.
        return (tokenInfo != null) ? tokenInfo : new CachedTokenInfo();
    }

    public static void clearToken() {
        NovoSdk.getSessionStore().removeObject(CachedTokenInfo.class);
    }
}
