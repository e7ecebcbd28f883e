/*
 * Holds the settings for the login session screens. These are a domain, switches for sign-up,
 * anonymous access, aliases, remember-me, password reset and cross-domain use, a sign-up URL, a
 * logo drawable, and colour resources for the login, sign-up and password-reset pages. It extends
 * JsonParcelable and exposes a CREATOR made by createCreator, so an instance can be passed through
 * a Parcel, for example in an Intent extra. Every field starts as false, null or 0 until its
 * setter is called.
 */
package com.welviro.sdk;

import android.os.Parcelable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.JsonParcelable;

import org.codehaus.jackson.annotate.JsonIgnore;

@JsonModel
public class NovoSessionOptions extends JsonParcelable {

    /**
     * Android looks up a public static CREATOR field to rebuild Parcelable objects; JsonIgnore
     * keeps it out of the JSON form.
     */
    @SuppressWarnings("unused")
    @JsonIgnore
    public static final Parcelable.Creator<NovoSessionOptions> CREATOR = NovoSessionOptions.createCreator(NovoSessionOptions.class);

    private String domain;
    private boolean signUpAllowed;
    private String signUpUrl;
    private boolean anonymousAllowed;
    private boolean aliasAllowed;
    private boolean rememberMe;
    /**
     * Holds a drawable resource id; 0 means none was set, since 0 is never a valid Android
     * resource id.
     */
    private int logoResourceId;
    private boolean signUpAddlRequired;
    private boolean useApiPasswordReset;
    private boolean crossDomainAllowed;

    /**
     * This and the following colour fields hold colour resource ids, as the ColorRes annotations
     * on their accessors mark, not resolved ARGB values; each is 0 when unset.
     */
    private int loginPageColor;

    private int loginButtonColor;

    private int loginSignUpPromptColor;

    private int loginSignUpBtnColor;

    private int loginForgotPwdBtnColor;

    private int loginGuestBtnColor;

    private int signupPageColor;

    private int signupButtonColor;

    private int pwdResetPageColor;

    private int pwdResetBtnColor;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean isSignUpAllowed() {
        return signUpAllowed;
    }

    public void setSignUpAllowed(boolean signUpAllowed) {
        this.signUpAllowed = signUpAllowed;
    }

    public String getSignUpUrl() {
        return signUpUrl;
    }

    public void setSignUpUrl(String signUpUrl) {
        this.signUpUrl = signUpUrl;
    }

    public boolean isAnonymousAllowed() {
        return anonymousAllowed;
    }

    public void setAnonymousAllowed(boolean anonymousAllowed) {
        this.anonymousAllowed = anonymousAllowed;
    }

    public boolean isAliasAllowed() {
        return aliasAllowed;
    }

    public void setAliasAllowed(boolean aliasAllowed) {
        this.aliasAllowed = aliasAllowed;
    }

    /**
     * Boolean getter named without an is prefix, unlike the other flags.
     */
    public boolean rememberMe() {
        return rememberMe;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }

    /**
     * Expects a drawable resource id; the DrawableRes annotation lets lint flag other int values
     * passed here.
     */
    public void setLogoResourceId(@DrawableRes int logoResourceId) {
        this.logoResourceId = logoResourceId;
    }

    @DrawableRes
    public int getLogoResourceId() {
        return logoResourceId;
    }

    public boolean isSignUpAddlRequired() {
        return signUpAddlRequired;
    }

    public void setSignUpAddlRequired(boolean signUpAddlRequired) {
        this.signUpAddlRequired = signUpAddlRequired;
    }

    /**
     * Boolean getter named without an is prefix, like rememberMe.
     */
    public boolean useApiPasswordReset() {
        return useApiPasswordReset;
    }

    public void setUseApiPasswordReset(boolean useApiPasswordReset) {
        this.useApiPasswordReset = useApiPasswordReset;
    }

    public boolean isCrossDomainAllowed() {
        return crossDomainAllowed;
    }

    public void setCrossDomainAllowed(boolean crossDomainAllowed) {
        this.crossDomainAllowed = crossDomainAllowed;
    }

    @ColorRes
    public int getLoginPageColor() {
        return loginPageColor;
    }

    /**
     * Expects a colour resource id; passing an already resolved colour int would be flagged by
     * lint through ColorRes.
     */
    public void setLoginPageColor(@ColorRes int loginPageColor) {
        this.loginPageColor = loginPageColor;
    }

    @ColorRes
    public int getLoginButtonColor() {
        return loginButtonColor;
    }

    public void setLoginButtonColor(@ColorRes int loginButtonColor) {
        this.loginButtonColor = loginButtonColor;
    }

    @ColorRes
    public int getLoginSignUpPromptColor() {
        return loginSignUpPromptColor;
    }

    public void setLoginSignUpPromptColor(@ColorRes int loginSignUpPromptColor) {
        this.loginSignUpPromptColor = loginSignUpPromptColor;
    }

    @ColorRes
    public int getLoginSignUpBtnColor() {
        return loginSignUpBtnColor;
    }

    public void setLoginSignUpBtnColor(@ColorRes int loginSignUpBtnColor) {
        this.loginSignUpBtnColor = loginSignUpBtnColor;
    }

    @ColorRes
    public int getLoginForgotPwdBtnColor() {
        return loginForgotPwdBtnColor;
    }

    public void setLoginForgotPwdBtnColor(@ColorRes int loginForgotPwdBtnColor) {
        this.loginForgotPwdBtnColor = loginForgotPwdBtnColor;
    }

    @ColorRes
    public int getLoginGuestBtnColor() {
        return loginGuestBtnColor;
    }

    public void setLoginGuestBtnColor(@ColorRes int loginGuestBtnColor) {
        this.loginGuestBtnColor = loginGuestBtnColor;
    }

    @ColorRes
    public int getSignupPageColor() {
        return signupPageColor;
    }

    public void setSignupPageColor(@ColorRes int signupPageColor) {
        this.signupPageColor = signupPageColor;
    }

    @ColorRes
    public int getSignupButtonColor() {
        return signupButtonColor;
    }

    public void setSignupButtonColor(@ColorRes int signupButtonColor) {
        this.signupButtonColor = signupButtonColor;
    }

    @ColorRes
    public int getPwdResetPageColor() {
        return pwdResetPageColor;
    }

    public void setPwdResetPageColor(@ColorRes int pwdResetPageColor) {
        this.pwdResetPageColor = pwdResetPageColor;
    }

    @ColorRes
    public int getPwdResetBtnColor() {
        return pwdResetBtnColor;
    }

    /**
     * Like the other colour setters, it stores the id unchanged, and the stored id is only
     * resolved to a colour where it is used.
     */
    public void setPwdResetBtnColor(@ColorRes int pwdResetBtnColor) {
        this.pwdResetBtnColor = pwdResetBtnColor;
    }
}
