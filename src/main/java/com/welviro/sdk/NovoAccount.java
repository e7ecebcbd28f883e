/*
 * Describes a platform account (host, port, secure flag, subdomain, headers) and finds one on the
 * server through asynchronous GET requests to /accounts. fetchAccountOrDefault looks up the
 * account by id, by subDomain query or by the default query, and falls back from subDomain to
 * default when the subDomain query yields no account. Query lookups keep the first element of the
 * returned list. Errors and empty results go through wrapAccountError, which turns them into one
 * "No Account exists" IOException. A found account can be cached in the session store and recalled
 * later, and it builds base URLs from its scheme, host and port.
 */
package com.welviro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.rest.RestResultType;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

@JsonModel
public class NovoAccount {

    private String accountId;
    private String name;
    private String host;
    /**
     * Used as-is in both URL builders; it is 0 until set.
     */
    private int port;
    private String notificationList;
    private boolean secure;
    private boolean defaultAccount;
    private String subDomain;
    private Map<String, String> httpHeaders;

    /**
     * Returns whatever the session store holds for this class, with no empty-instance fallback
     * like CachedTokenInfo.recallToken has.
     */
    static NovoAccount recallAccount() {
        return NovoSdk.getSessionStore().loadObject(NovoAccount.class);
    }

    public void cache() {
        NovoSdk.getSessionStore().cacheObject(this);
    }

    public static NovoAccount getPlatformAccount() {
        // Returns a fresh instance with every field unset: null strings, port 0, secure and
        // defaultAccount false.
        return new NovoAccount();
    }

    /**
     * Passes the completion the whole parsed list or the raw error from PlatformCall; no
     * wrapAccountError step is applied here.
     */
    public static void getAvailableAccounts(Context context, Completion<List<NovoAccount>, Exception> completion) {
        PlatformCall.executeAsync(context,
                new ObjectRequest<>(ObjectRequest.HttpMethod.GET, "/accounts",
                        RestResultType.<NovoAccount>arrayMapping(NovoAccount.class)), completion);
    }

    // Accounts can be found in one of three ways. Check in order:
    // 1) Specific accountId has been provided
    // 2) Query for the subDomain
    // 3) Query for a "default" account
    public static void fetchAccountOrDefault(final Context context, String accountId, String subDomain, final Completion<NovoAccount, Exception> completion) {
        // A non-empty accountId wins even when subDomain is also set, and a failed id lookup does
        // not fall back to the default account.
        if (!StringUtils.isNullOrEmpty(accountId)) {
            fetchAccountById(context, accountId, completion);
        } else if (!StringUtils.isNullOrEmpty(subDomain)) {
            fetchAccountByQuery(context, "subDomain", subDomain, new Completion<NovoAccount, Exception>() {
                @Override
                public void onComplete(NovoAccount result, Exception exception) {
                    // No subdomain found, then check for default
                    if (result == null) {
                        // Only a null result leads here, and the wrapped error from the subDomain
                        // query is dropped, so a failed subDomain request also falls back to the
                        // default query.
                        fetchAccountByQuery(context, "default", "true", completion);
                    } else {
                        // fetchAccountByQuery clears the exception whenever it finds an account,
                        // so this branch passes a null error.
                        completion.onComplete(result, exception);
                    }
                }
            });
        } else {
            fetchAccountByQuery(context, "default", "true", completion);
        }
    }

    // Query account by id
    private static void fetchAccountById(Context context, String accountId, final Completion<NovoAccount, Exception> completion) {
        PlatformCall.executeAsync(context,
                ObjectRequest.GET("/accounts", NovoAccount.class)
                        .appendPathComponent(accountId),
                new Completion<NovoAccount, Exception>() {
                    @Override
                    public void onComplete(NovoAccount result, Exception exception) {
                        // With notFoundAllowed false a successful call keeps a null error even if
                        // the result is null, so callers must check the result too.
                        completion.onComplete(result, wrapAccountError(exception, false));
                    }
                });
    }

    // Query account by the specified query param
    private static void fetchAccountByQuery(Context context, String queryKey, String queryValue, final Completion<NovoAccount, Exception> completion) {
        PlatformCall.executeAsync(context,
                new ObjectRequest<>(ObjectRequest.HttpMethod.GET, "/accounts",
                        RestResultType.<NovoAccount>arrayMapping(NovoAccount.class))
                        .addQueryParam(queryKey, queryValue),
                new Completion<List<NovoAccount>, Exception>() {
                    @Override
                    public void onComplete(List<NovoAccount> accountList, Exception exception) {
                        NovoAccount result = null;
                        // Any non-empty list counts as found: accounts after the first are ignored
                        // and any reported exception is discarded.
                        if (CollectionUtils.hasItems(accountList)) {
                            result = accountList.get(0);
                            exception = null;
                        } else {
                            // A null or empty list always yields a non-null error, even when the
                            // request itself succeeded.
                            exception = wrapAccountError(exception, true);
                        }
                        completion.onComplete(result, exception);
                    }
                });
    }

    /**
     * Keeps a null error only when notFoundAllowed is false. In every other case, an error whose
     * message does not already start with "No Account exists" is replaced by an IOException that
     * carries the original as its cause. This includes a null message, and a null exception when
     * notFoundAllowed is true. Example: a timeout error becomes that IOException, while an error
     * already starting with the phrase is returned unchanged.
     */
    private static Exception wrapAccountError(Exception exception, boolean notFoundAllowed) {
        if (exception == null && !notFoundAllowed) {
            // do nothing, it's ok
        } else if (exception == null || exception.getMessage() == null
                || !exception.getMessage().startsWith("No Account exists")) {
            exception = new IOException("No Account exists for your subscription. Please contact support@company.example", exception);
        }
        return exception;
    }

    @JsonIgnore
    @SuppressLint("DefaultLocale")
    public String getActiveBaseURL() {
        // The scheme follows only the secure flag and the port is always written, even 80 or 443;
        // an unset port appears as 0, followed by the /innovo/api path.
        return String.format("%s://%s:%d/innovo/api", isSecure() ? "https" : "http", getHost(), getPort());
    }

    @JsonIgnore
    @SuppressLint("DefaultLocale")
    public String getActiveRootURL() {
        // Same scheme, host and port as getActiveBaseURL but without the API path.
        return String.format("%s://%s:%d", isSecure() ? "https" : "http", getHost(), getPort());
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getNotificationList() {
        return notificationList;
    }

    public void setNotificationList(String notificationList) {
        this.notificationList = notificationList;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public boolean isDefaultAccount() {
        return defaultAccount;
    }

    public void setDefaultAccount(boolean defaultAccount) {
        this.defaultAccount = defaultAccount;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    public Map<String, String> getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(Map<String, String> httpHeaders) {
        this.httpHeaders = httpHeaders;
    }
}
