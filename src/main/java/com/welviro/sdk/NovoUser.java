/*
 * Models the signed-in user as a Jackson-mapped object and keeps one process-wide current user in
 * a static field backed by the SDK's session store. Login tasks post credentials to the platform,
 * and on completion the result replaces the current user. Anonymous login builds a local user with
 * a single guest alias instead. getCurrentUser lazily loads the stored user and otherwise returns
 * an empty one, which isLoggedIn treats as logged out. Session tokens live on the user's ERP
 * alias: cacheUserAndToken writes them there and persists the user, and getCurrentSessionToken
 * reads them back.
 */
package com.welviro.sdk;

import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonModel
public class NovoUser {
    /**
     * Null means not yet loaded; getCurrentUser fills it from the session store on demand.
     */
    private static NovoUser currentUser;

    private String userId;
    private String username;
    private String name;
    private String email;
    private UserType userType;
    private List<Alias> aliases;
    private String subDomain;
    private String subscriberId;
    private boolean passwordResetRequired;
    private boolean apiUser;

    public static NovoTask createLoginTask(String username, String password, String subdomain) {
        // Posts to /login; when the task completes, its result becomes the current user.
        return new LoginTask(username, password, subdomain, false);
    }

    public static NovoTask createApiLoginTask(String username, String password, String domain) {
        // Same as createLoginTask, but posts to /login/erp and flags the resulting user as an API
        // user.
        return new LoginTask(username, password, domain, true);
    }

    public static void loginAsAnonymous(String subscriberId) {
        // The empty username makes isAnonymousUser true, and no userId is set, so isValidUser and
        // isLoggedIn stay false for this user.
        NovoUser user = new NovoUser();
        user.setUsername("");
        user.setSubscriberId(subscriberId);
        user.setUserType(UserType.Customer);

        NovoUser.Alias alias = new NovoUser.Alias();
        alias.setUsername("guest");
        alias.setUserId("guest");
        alias.setType("ERP");

        List<NovoUser.Alias> aliases = new ArrayList<>();
        aliases.add(alias);

        user.setAliases(aliases);
        // Held in memory only; nothing is written to the session store here.
        setCurrentUser(user);
    }

    public static void logOut() {
        // Clearing the field alone would make the next getCurrentUser reload the stored user, so
        // the store entry is removed as well.
        setCurrentUser(null);
        NovoSdk.getSessionStore().removeObject(NovoUser.class);
    }

    public static NovoTask createRequestPasswordResetTask(String username, String subdomain) {
        ResetPasswordRequest reqData = new ResetPasswordRequest();
        // The username is sent in the email field of the request body.
        reqData.setEmail(username);
        reqData.setDomain(subdomain);
        // The flag is false for the regular reset; the API variant below sends the same request
        // with true.
        reqData.setApiPasswordReset(false);

        ObjectRequest request =
                ObjectRequest.POST("/requestPasswordReset", Void.class).setRequestObject(reqData);

        return new NovoRestTask<>(new PlatformCall<>(request));
    }

    public static NovoTask createRequestAPIPasswordResetTask(String email, String domain) {
        ResetPasswordRequest reqData = new ResetPasswordRequest();
        reqData.setEmail(email);
        reqData.setDomain(domain);
        reqData.setApiPasswordReset(true);

        ObjectRequest request =
                ObjectRequest.POST("/requestPasswordReset", Void.class).setRequestObject(reqData);

        return new NovoRestTask<>(new PlatformCall<>(request));
    }

    public static boolean isLoggedIn() {
        NovoUser user = getCurrentUser();
        // Requires a non-empty userId and a non-empty username, so both the empty fallback user
        // and the anonymous user count as logged out.
        return user != null && user.isValidUser() && !user.isAnonymousUser();
    }

    public static synchronized NovoUser getCurrentUser() {
        if (currentUser == null) {
            currentUser = NovoSdk.getSessionStore().loadObject(NovoUser.class);
        }
        // Callers never receive null. The placeholder stays cached, so a user stored later is only
        // seen once setCurrentUser or logOut resets the field.
        if (currentUser == null) {
            currentUser = new NovoUser();
        }
        return currentUser;
    }

    private static synchronized void setCurrentUser(NovoUser currentUser) {
        // Synchronized on the class, like getCurrentUser, so a lazy load and a replacement cannot
        // interleave.
        NovoUser.currentUser = currentUser;
    }

    public static void cacheUserAndToken(NovoUser user, SessionToken token) {
        // Uses the ERP alias, or the first alias when none has that type; with no aliases, the
        // token is not recorded but the user is still cached.
        Alias alias = user.getErpAlias();
        if (alias != null) {
            alias.setToken(token.getAccessToken());
            alias.setTokenExpiresOn(token.getExpiresOn());
        }

        NovoSdk.getSessionStore().cacheObject(user);
    }

    // Instance Methods
    @JsonIgnore
    public SessionToken getCurrentSessionToken() {
        // Null when the user has no aliases, because the alias lookup then returns null.
        return SessionToken.fromAlias(this.getErpAlias());
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    @JsonIgnore
    public String getUserClassification() {
        // Gives the enum constant's name, such as Customer, not its numeric code.
        return this.getUserType().toString();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The platform sends the user id under the JSON key _id.
     */
    @JsonProperty("_id")
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @JsonSerialize(using = UserTypeSerializer.class)
    public UserType getUserType() {
        return userType;
    }

    @JsonDeserialize(using = UserTypeDeserializer.class)
    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public List<Alias> getAliases() {
        return aliases;
    }

    public void setAliases(List<Alias> aliases) {
        this.aliases = aliases;
    }

    @JsonIgnore
    public String getAlias() {
        // Gives the ERP alias's username, or the first alias's when there is no ERP entry, and
        // null when there are no aliases.
        Alias alias = this.getErpAlias();
        return alias != null ? alias.getUsername() : null;
    }

    @JsonIgnore
    public String getIdentity() {
        Alias alias = this.getErpAlias();
        return alias != null ? alias.getUserId() : null;
    }

    public boolean isPasswordResetRequired() {
        return passwordResetRequired;
    }

    @JsonProperty("resetPassword")
    public void setPasswordResetRequired(boolean passwordResetRequired) {
        this.passwordResetRequired = passwordResetRequired;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public boolean isApiUser() {
        return apiUser;
    }

    @JsonIgnore
    void setApiUser(boolean apiUser) {
        this.apiUser = apiUser;
    }

    public boolean isReservedUser() {
        // Matches one fixed username literal exactly.
        return "innovo".equals(this.username);
    }

    public boolean isAnonymousUser() {
        // Only the empty string counts, so a user whose username is null is not anonymous.
        return "".equals(this.username);
    }

    public boolean isValidUser() {
        // A null or empty userId marks the placeholder users built by getCurrentUser and
        // loginAsAnonymous.
        return !StringUtils.isNullOrEmpty(this.userId);
    }

    private Alias getErpAlias() {
        return this.findAlias("ERP");
    }

    private Alias findAlias(String aliasType) {
        // A null or empty alias list yields null, which the alias-based getters and fromAlias pass
        // on as null.
        if (CollectionUtils.isEmpty(aliases)) {
            return null;
        }

        for (Alias a : aliases) {
            // The first alias in list order whose type matches wins.
            if (a.getType().equals(aliasType)) {
                return a;
            }
        }

        // return first alias if alias type was not found
        return this.aliases.get(0);
    }

    // Inner Classes

    private static class LoginTask extends NovoRestTask<NovoUser> {
        /**
         * Records which endpoint was used, so the result can be flagged when the task completes.
         */
        final boolean apiLogin;

        private LoginTask(String username, String password, String subdomain, boolean apiLogin) {
            super(buildLoginCall(username, password, subdomain, apiLogin));
            this.apiLogin = apiLogin;
        }

        @Override
        protected void onResult(NovoUser result, Exception exception) {
            // A null result skips the flag and clears the current user, so the next getCurrentUser
            // reloads from the store.
            if (result != null) {
                // set this flag from the login task result
                result.setApiUser(this.apiLogin);
            }
            // The current user is replaced before the base class handles the result.
            setCurrentUser(result);
            super.onResult(result, exception);
        }

        private static NovoRestCall<NovoUser> buildLoginCall(
                String username, String password, String subdomain, boolean apiLogin) {
            // Credentials travel as query parameters; the domain is added only when it is
            // non-empty, so a null or empty subdomain sends no domain parameter.
            String path = apiLogin ? "/login/erp" : "/login";
            ObjectRequest request =
                    ObjectRequest.POST(path, NovoUser.class)
                            .addQueryParam("username", username)
                            .addQueryParam("password", password);
            if (!StringUtils.isNullOrEmpty(subdomain)) {
                request.addQueryParam("domain", subdomain);
            }
            return new PlatformCall<>(request);
        }
    }

    @JsonModel
    public static class ResetPasswordRequest {
        private String email;
        private String domain;
        private boolean apiPasswordReset;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public boolean isApiPasswordReset() {
            return apiPasswordReset;
        }

        public void setApiPasswordReset(boolean apiPasswordReset) {
            this.apiPasswordReset = apiPasswordReset;
        }
    }

    /**
     * Each constant carries the numeric code used in JSON, not its name.
     */
    public enum UserType {
        Employee(0),
        Customer(1),
        Developer(2),
        Administrator(3),
        Guest(99);

        private final int value;

        UserType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants; for example, 99 gives Guest and 5 throws
         * IllegalArgumentException, which fails deserialization.
         */
        public static UserType fromValue(int value) {
            for (UserType ut : UserType.values()) {
                if (ut.getValue() == value) {
                    return ut;
                }
            }

            throw new IllegalArgumentException("Invalid UserType: " + Integer.toString(value));
        }
    }

    public static class UserTypeSerializer extends JsonSerializer<UserType> {
        public UserTypeSerializer() {}

        @Override
        public void serialize(
                UserType value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException {
            // Writes the numeric code, so Customer is serialized as 1.
            jgen.writeNumber(value.getValue());
        }
    }

    public static class UserTypeDeserializer extends JsonDeserializer<UserType> {
        public UserTypeDeserializer() {}

        @Override
        public UserType deserialize(JsonParser jp, DeserializationContext ctxt)
                throws IOException {
            // Reads the current token as an integer and maps it through fromValue.
            return UserType.fromValue(jp.getIntValue());
        }
    }

    @JsonModel
    public static class Alias {
        private String id;
        private String type;
        private String username;
        private String userId;
        private String token;
        private Date tokenExpiresOn;

        public String getId() {
            return id;
        }

        @JsonProperty("_id")
        public void setId(String id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public Date getTokenExpiresOn() {
            return tokenExpiresOn;
        }

        @JsonIgnore
        public void setTokenExpiresOn(Date tokenExpiresOn) {
            this.tokenExpiresOn = tokenExpiresOn;
        }
    }
}
