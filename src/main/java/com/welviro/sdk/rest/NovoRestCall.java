/*
 * Performs one blocking HTTP request on the calling thread and turns the outcome into a Response
 * holding either a mapped result or an Exception. execute runs checkPreconditions, then
 * resolveBaseUrl (which builds resourceUrl), then openConnection (method, timeouts, TLS, headers),
 * then writeRequestBody, and then starts a Timer that disconnects if the status arrives late. A
 * 2xx status goes to handleResponse, and any other status or thrown exception goes to handleError;
 * both fill the response field. The finally block stops the timer and closes the streams and the
 * connection. Only an error-free call notifies the ContentResolver for the content-changed paths.
 */
package com.welviro.sdk.rest;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.welviro.sdk.AppResources.Strings;
import com.welviro.sdk.NovoAccount;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.SessionManager;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.LoggingInputStream;
import com.welviro.sdk.util.LoggingOutputStream;
import com.welviro.sdk.util.NetworkUtils;
import com.welviro.sdk.util.StreamUtils;
import com.welviro.sdk.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class NovoRestCall<T> {

    /**
     * Outcome of execute: a non-null error means the call failed. result can be null even without
     * an error, for example on 201, 202 or 204 responses.
     */
    public static class Response<T> {
        public Exception error;
        public T result;
    }

    /**
     * Read once per instance from NovoSdk. It supplies the timeout (in milliseconds, since it
     * feeds setConnectTimeout and Timer.schedule), the object mapper, the TLS socket factory and
     * verifier, the debug base URL and the trace flag.
     */
    private RestConfiguration configuration = NovoSdk.getConfiguration();

    private String requestMethod = "GET";
    private String resourcePath;
    private String acceptType;
    private String contentType;
    private Map<String, String> requestHeaders;
    private Object requestObject;
    private byte[] requestData;
    private String resourceUrl;
    /**
     * When null, resolveBaseUrl takes the base from the configuration's debug URL or from the
     * resolved account instead.
     */
    private String baseUrl;
    private RestResultType.Mapping<T> resultMapping;
    /**
     * Replaced at the start of each execute. handleResponse and handleError write into it, and
     * execute returns it.
     */
    private Response<T> response;
    private NovoAccount account;
    /**
     * Set by startTimeout and nulled by cancelTimeout, which can run on the caller's thread
     * (finally) or on the timer thread (onTimeout).
     */
    private Timer timeoutTimer;
    private HttpURLConnection connection;
    private InputStream responseStream;
    /**
     * Closed and nulled by writeRequestBody on success. It stays set only if writing fails, so
     * that closeStreams closes it.
     */
    private OutputStream requestStream;
    private InputStream errorStream;
    /**
     * Set by onTimeout on the timer thread and reset by startTimeout. handleError checks it first,
     * so the failure caused by the timer's disconnect is reported as a timeout.
     */
    private boolean timedOut;
    /**
     * Created lazily. Entries are plain resource paths, and duplicates are kept, so a path added
     * twice is notified twice after a successful execute.
     */
    private List<String> contentChangedPaths;

    /**
     * Maps the response body into resultType through RestResultType.objectMapping.
     */
    public NovoRestCall(Class<T> resultType) {
        this(RestResultType.objectMapping(resultType));
    }

    /**
     * Requests default to a JSON Content-Type. When the mapping expects an empty response,
     * acceptType stays null, so no Accept header is sent and handleResponse accepts any response
     * Content-Type. A null account means resolveAccount falls back to the session's account.
     */
    @SuppressWarnings("ConstantConditions")
    public NovoRestCall(RestResultType.Mapping<T> resultMapping) {
        this.resultMapping = resultMapping;

        contentType = "application/json";
        account = null;

        if (resultMapping.expectsEmptyResponse()) {
            acceptType = null;
        }
        else {
            acceptType = "application/json";
        }
    }

    /**
     * Copies every setting from the request. The resource path comes from getResourceUri, so it
     * already includes any query string.
     */
    public NovoRestCall(ObjectRequest<T> request) {
        this(request.getResultTypeMapping());
        setRequestMethod(request.getRequestMethod());
        setRequestHeaders(request.getRequestHeaders());
        setRequestObject(request.getRequestObject());
        setResourcePath(request.getResourceUri());
        setBaseUrl(request.getBaseUrl());
    }

    public void setRequestMethod(String method) {
        requestMethod = method;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    /**
     * This value is sent as the Content-Type header on every request, even one without a body.
     */
    public void setRequestContentType(String requestContentType) {
        this.contentType = requestContentType;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public void setRequestObject(Object requestObject) {
        this.requestObject = requestObject;
    }

    public void setRequestData(byte[] requestData) {
        this.requestData = requestData;
    }

    public void setBaseUrl(String baseUrl) {
        if (baseUrl != null) {
            if (baseUrl.endsWith("/")) {
                this.baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
            else {
                this.baseUrl = baseUrl;
            }
        }
        else {
            this.baseUrl = null;
        }
    }

    /**
     * Adds or removes the current resourcePath, so call it after the path is set. A later
     * setResourcePath does not update the stored entry. remove drops only one occurrence.
     */
    public void sendContentChangedToThisResource(boolean yesno) {
        if (contentChangedPaths == null) {
            contentChangedPaths = new ArrayList<>();
        }
        if (yesno) {
            contentChangedPaths.add(resourcePath);
        }
        else {
            contentChangedPaths.remove(resourcePath);
        }
    }

    /**
     * Paths are appended as given, with no check for duplicates or null.
     */
    public void sendContentChangeToAddlPaths(String... additionPaths) {
        if (contentChangedPaths == null) {
            contentChangedPaths = new ArrayList<>();
        }
        contentChangedPaths.addAll(Arrays.asList(additionPaths));
    }

    /**
     * Overrides the session's account for both the headers and the base URL. Passing null restores
     * the fallback to the session.
     */
    public void setRequestAccount(NovoAccount account) {
        this.account = account;
    }

    /**
     * An account set explicitly wins. Otherwise the session's account is used, which may be null.
     */
    private NovoAccount resolveAccount(SessionManager session) {
        return (account != null) ? (account) : (session.getAccount());
    }

    /**
     * Runs the whole request synchronously. Returning from inside the try still runs the finally
     * block but skips the content-change notifications below it.
     */
    @SuppressWarnings("ConstantConditions")
    public Response<T> execute(Context context) {

        response = new Response<>();
        // Stays -1 if anything fails before getResponseCode returns. buildResourceError then takes
        // its default branch, which can produce "HTTP -1".
        int statusCode = -1;

        try {
            response.error = checkPreconditions(context);
            if (response.error != null) {
                return response;
            }

            response.error = resolveBaseUrl(context);
            if (response.error != null) {
                return response;
            }

            openConnection();
            writeRequestBody(context);
            connection.setReadTimeout(configuration.getRequestTimeout());
            // The timer starts only after the body is written, so it bounds the wait for the
            // response status. When it fires, onTimeout disconnects, getResponseCode throws, and
            // the catch below handles it.
            startTimeout();

            statusCode = connection.getResponseCode();

            if (configuration.isNetworkTraceEnabled()) {
                logResponse(statusCode);
            }

            if (statusCode >= 200 && statusCode < 300) {
                handleResponse(statusCode, context);
            }
            else {
                // A non-2xx status with no exception: handleError derives the message from the
                // status code or from a JSON error body.
                handleError(statusCode, null, context);
            }
        }
        catch (Exception error) {
            handleError(statusCode, error, context);
        }
        finally {
            // The timer is cancelled before the connection is closed so that it cannot fire after
            // this call has finished.
            cancelTimeout();
            closeStreams();
        }

        // Listeners are told of changes only when the request succeeded. Each path is turned into
        // a content URI by NovoLoader.createContentUri.
        if (CollectionUtils.hasItems(contentChangedPaths) && (response.error == null)) {
            for (String contentChangedPath : contentChangedPaths) {
                context.getContentResolver().notifyChange(NovoLoader.createContentUri(contentChangedPath), null);
            }
        }

        return response;
    }

    private void openConnection() throws IOException {
        connection = (HttpURLConnection) new URL(resourceUrl).openConnection();
        connection.setRequestMethod(requestMethod);
        connection.setDoInput(true);
        // Output is enabled only when there is a body (hasRequestBody, which an upload overrides).
        // GET and DELETE without a body never open an output stream.
        connection.setDoOutput(hasRequestBody());
        connection.setConnectTimeout(configuration.getRequestTimeout());

        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
            // The configured socket factory and hostname verifier replace the defaults only for
            // HTTPS URLs.
            sslConnection.setSSLSocketFactory(configuration.getNovoSocketFactory());
            sslConnection.setHostnameVerifier(configuration.getNovoHostNameVerifier());
        }

        // Headers, and the logging that reads them back, must happen before connect, because
        // request properties cannot be set or read after the connection is made.
        applyRequestHeaders();
        if (configuration.isNetworkTraceEnabled()) {
            logRequest();
        }

        connection.connect();
    }

    /**
     * Order matters because setRequestProperty replaces any earlier value for the same key.
     * Account headers go first, the per-request map overrides them, and Content-Type and Accept
     * are set last, so they override same-named entries in either map.
     */
    protected void applyRequestHeaders() {
        NovoAccount account = null;

        SessionManager session = SessionManager.getInstance();
        if (session != null) {
            account = resolveAccount(session);
            if (account != null) {
                applyHeaders(account.getHttpHeaders());
            }
        }

        applyHeaders(requestHeaders);
        connection.setRequestProperty("Content-Type", contentType);
        if (!StringUtils.isNullOrEmpty(acceptType)) {
            connection.setRequestProperty("Accept", acceptType);
        }
    }

    /**
     * Does nothing for a null map or before a connection exists. Entries with null values are
     * skipped rather than sent.
     */
    protected void applyHeaders(Map<String, String> headers) {
        if (headers != null && connection != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
    }

    /**
     * Each close has its own try so that one failure cannot stop the remaining streams or the
     * disconnect from being reached.
     */
    private void closeStreams() {
        try {
            if (requestStream != null) {
                requestStream.close();
            }
        }
        catch (Exception ignored) {
        }
        try {
            if (responseStream != null) {
                responseStream.close();
            }
        }
        catch (Exception ignored) {
        }
        try {
            if (errorStream != null) {
                errorStream.close();
            }
        }
        catch (Exception ignored) {
        }
        try {
            if (connection != null) {
                connection.disconnect();
            }
        }
        catch (Exception ignored) {
        }
    }

    /**
     * Statuses 201, 202 and 204 are treated as having no body, so result is null. Otherwise the
     * body is mapped only when the response Content-Type contains acceptType, ignoring case. For
     * example, "application/json; charset=utf-8" matches "application/json". With no acceptType,
     * any type is mapped.
     */
    @SuppressWarnings("ConstantConditions")
    private void handleResponse(int statusCode, Context context) {
        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT || statusCode == HttpURLConnection.HTTP_ACCEPTED
                || statusCode == HttpURLConnection.HTTP_CREATED) {
            if (!resultMapping.expectsEmptyResponse()) {
                Log.w("NovoRestCall", "Recieved an HTTP 201 or 204 - No content was returned");
            }
            response.result = null;
        }
        else {
            String contentType = connection.getContentType();
            if (StringUtils.isNullOrEmpty(acceptType) || StringUtils.containsIgnoreCase(contentType, acceptType)) {
                try {
                    // Stored in a field so that closeStreams closes it even when mapping throws.
                    responseStream = connection.getInputStream();
                    if (configuration.isNetworkTraceEnabled()) {
                        responseStream = new LoggingInputStream(responseStream);
                        Log.d("NovoRestCall", "Response:");
                    }
                    response.result = resultMapping.map(configuration.getObjectMapper(), responseStream);
                }
                catch (Exception error) {
                    response.result = null;
                    // A mapping failure becomes an IOException with a localized message, keeping
                    // the original exception as its cause.
                    response.error = new IOException(context.getResources().getString(Strings.msg_response_error), error);
                }
            }
            else {
                // On a Content-Type mismatch the body is never mapped. With tracing on, it is read
                // once just to log it.
                response.result = null;
                response.error = new IOException(context.getResources().getString(Strings.msg_unexpected_resp, contentType));
                if (configuration.isNetworkTraceEnabled()) {
                    Log.e("NovoRestCall", "Unexpected response Content-Type: " + contentType);
                    try {
                        Log.e("NovoRestCall", "Response: " + StreamUtils.readAsString(connection.getInputStream()));
                    }
                    catch (IOException ignore) {
                    }
                }
            }
        }
    }

    /**
     * The checks run in priority order. A timeout (flag or SocketTimeoutException) comes first.
     * Then SocketExceptions go through translateConnectException. Next, known exception messages
     * map to 401 or 407. Finally, a JSON error body is parsed into a ResourceError. Anything left,
     * or a parsed error that is null or has status 0, falls back to buildResourceError.
     */
    @SuppressWarnings("ConstantConditions")
    private void handleError(int statusCode, Exception error, Context context) {
        if (timedOut || error instanceof SocketTimeoutException) {
            response.error = new IOException(context.getResources().getString(Strings.msg_server_timeout));
            response.error.initCause(error);
        }
        else if (error != null && error instanceof SocketException) {
            response.error = translateConnectException(error, context);
        }
        else if (error != null && error.getMessage() != null && error.getMessage().equals("No authentication challenges found")) {
            response.error = new ResourceErrorException(new ResourceError(HttpURLConnection.HTTP_UNAUTHORIZED,
                    context.getResources().getString(Strings.msg_http_no_auth)), error);
        }
        else if (error != null && StringUtils.containsIgnoreCase(error.getMessage(), "HTTP_PROXY_AUTH")) {
            response.error = new ResourceErrorException(new ResourceError(HttpURLConnection.HTTP_PROXY_AUTH,
                    context.getResources().getString(Strings.msg_http_proxy_error)), error);
        }
        else if (connection != null) {
            // Only a Content-Type containing "json" is parsed as a ResourceError. Other bodies are
            // ignored and the status code alone decides the message.
            if (StringUtils.containsIgnoreCase(connection.getContentType(), "json")) {
                try {
                    errorStream = connection.getErrorStream();
                    response.error = new ResourceErrorException(
                            configuration.getObjectMapper().readValue(errorStream, ResourceError.class), error);
                    if (((ResourceErrorException) response.error).getError() == null
                            || ((ResourceErrorException) response.error).getError().getStatusCode() == 0) {
                        response.error = buildResourceError(statusCode, error, context);
                    }
                }
                catch (Exception error2) {
                    // The original exception is preferred as the cause. The parse failure is used
                    // only when there was none.
                    response.error = buildResourceError(statusCode, (error != null) ? (error) : (error2),
                            context);
                }
            }
            else {
                response.error = buildResourceError(statusCode, error, context);
            }
        }
        else {
            response.error = buildResourceError(statusCode, error, context);
        }
    }

    /**
     * Only ConnectException is replaced with a localized IOException that wraps it. Every other
     * SocketException is returned unchanged.
     */
    private Exception translateConnectException(Exception error, Context context) {
        if (error instanceof ConnectException) {
            IOException connectError = new IOException(context.getResources().getString(Strings.msg_connect_failed));
            connectError.initCause(error);
            error = connectError;
        }
        return (error);
    }

    /**
     * Maps a status code to a localized string resource and wraps it in a ResourceErrorException
     * that carries the same code. For 400 and 404 the resource is formatted with resourceUrl. The
     * default branch formats with the error message or with "HTTP <code>". For example, a 503 with
     * no exception gives msg_http_unknown formatted with "HTTP 503".
     */
    private Exception buildResourceError(int statusCode, Exception error, Context context) {
        Resources res = context.getResources();
        String errMsg = null;
        int errKey = 0;

        switch (statusCode) {
            case 100:
                errKey = Strings.msg_http_100;
                break;
            case 101:
                errKey = Strings.msg_http_101;
                break;
            case HttpURLConnection.HTTP_MULT_CHOICE:
                errKey = Strings.msg_http_300;
                break;
            case HttpURLConnection.HTTP_USE_PROXY:
                errKey = Strings.msg_http_305;
                break;
            case 307:
                errKey = Strings.msg_http_307;
                break;
            case HttpURLConnection.HTTP_NOT_MODIFIED:
                errKey = Strings.msg_http_304;
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                errKey = Strings.msg_http_bad_req;
                errMsg = resourceUrl;
                // A 400 without an exception still gets a cause that carries the formatted
                // bad-request message.
                if (error == null) {
                    error = new Exception(res.getString(Strings.msg_http_bad_req, errMsg));
                }
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                errKey = Strings.msg_http_404;
                errMsg = resourceUrl;
                break;
            default:
                errKey = Strings.msg_http_unknown;
                errMsg = ((error != null) ? (error.getMessage()) : (null));
                if (errMsg == null || errMsg.length() == 0) {
                    errMsg = "HTTP " + Integer.toString(statusCode);
                }
                break;
        }

        // A resource is formatted only when an argument was found. Statuses such as 100, 304 or
        // 307 use their string as is.
        errMsg = (errMsg != null) ? (res.getString(errKey, errMsg)) : (res.getString(errKey));
        ResourceError errObj = new ResourceError();
        errObj.setErrorMessage(errMsg);
        errObj.setStatusCode(statusCode);

        return new ResourceErrorException(errObj, error);
    }

    // Disconnects the request if no response arrives within the configured timeout.
    private void startTimeout() {
        // Cleared so that a timeout flag from an earlier execute on this instance does not carry
        // over.
        this.timedOut = false;
        timeoutTimer = new Timer();
        // Fires once, after the configured timeout in milliseconds, unless cancelTimeout runs
        // first.
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onTimeout();
            }
        }, configuration.getRequestTimeout());
    }

    private void cancelTimeout() {
        // Reads the field once into a local because both the caller's thread and the timer thread
        // can run this method.
        Timer timer = timeoutTimer;
        if (timer != null) {
            timer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * Runs on the timer thread. timedOut is set before disconnecting so that, when the blocked
     * getResponseCode fails, handleError reports a timeout.
     */
    private void onTimeout() {
        cancelTimeout();
        timedOut = true;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Precedence: an explicit baseUrl, then the configuration's debug base URL, then the resolved
     * account's active base URL. Returns an IOException with a localized message when there is no
     * session, or when no account can be resolved and there is no debug URL; otherwise it returns
     * null.
     */
    @SuppressWarnings("ConstantConditions")
    private Exception resolveBaseUrl(Context context) {
        Exception error = null;

        if (this.baseUrl == null) {
            NovoAccount account = null;
            SessionManager session = SessionManager.getInstance();

            if (session != null) {
                account = resolveAccount(session);
                if (configuration.getDebugBaseUrl() != null) {

                    resourceUrl = String.format("%s%s",
                            configuration.getDebugBaseUrl(),
                            resourcePath);
                }
                else if (account != null) {
                    resourceUrl = String.format("%s%s",
                            account.getActiveBaseURL(),
                            resourcePath);
                }
                else {
                    error = new IOException(context.getResources().getString(Strings.msg_no_acct_sel));
                }
            }
            else {
                error = new IOException(context.getResources().getString(Strings.msg_no_active_session));
            }
        }
        else {
            resourceUrl = String.format("%s%s", this.baseUrl, resourcePath);
        }

        return error;
    }

    /**
     * These checks apply even when an explicit base URL is set. The call needs network
     * connectivity, a session and a resolvable account, and it returns the first failure as an
     * IOException.
     */
    @SuppressWarnings("ConstantConditions")
    private Exception checkPreconditions(Context context) {
        Exception error = null;

        if (!NetworkUtils.isNetworkConnected(context)) {
            error = new IOException(context.getResources().getString(Strings.msg_no_network));
        }
        else {
            SessionManager session = SessionManager.getInstance();
            if (session == null) {
                error = new IOException(context.getResources().getString(Strings.msg_no_active_session));
            }
            else {
                NovoAccount account = resolveAccount(session);
                if (account == null) {
                    error = new IOException(context.getResources().getString(Strings.msg_no_acct_sel));
                }
            }
        }
        return error;
    }

    /**
     * Decides both setDoOutput and whether writeBody runs, so a subclass that overrides writeBody
     * must keep this consistent.
     */
    protected boolean hasRequestBody() {
        return (requestData != null || requestObject != null);
    }

    private void writeRequestBody(Context context) throws Exception {
        if (hasRequestBody()) {
            requestStream = connection.getOutputStream();
            if (configuration.isNetworkTraceEnabled()) {
                requestStream = new LoggingOutputStream(requestStream);
                Log.d("NovoRestCall", "Request:");
            }
            writeBody(requestStream, context);
            // After a successful write the stream is closed here and nulled, so closeStreams does
            // not close it a second time.
            requestStream.flush();
            requestStream.close();
            requestStream = null;
        }
    }

    /**
     * Raw bytes take precedence over requestObject. The object is serialized with the configured
     * object mapper.
     */
    protected void writeBody(OutputStream stream, Context context) throws IOException {
        if (requestData != null) {
            stream.write(requestData);
        }
        else {
            configuration.getObjectMapper().writeValue(stream, requestObject);
        }
    }

    /**
     * Called before connect, because getRequestProperties is not available once the connection is
     * made.
     */
    private void logRequest() {
        Log.d("NovoRestCall", connection.getRequestMethod() + " : " + connection.getURL());
        Map<String, List<String>> headers = connection.getRequestProperties();
        if (CollectionUtils.hasItems(headers)) {
            Log.d("NovoRestCall", "Headers:");
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                Log.d("NovoRestCall", "  " + header.getKey() + " : " +
                        StringUtils.makeString(header.getValue(), ","));
            }
        }
    }

    private void logResponse(int statusCode) {
        Log.d("NovoRestCall", "HTTP Response: " + statusCode);
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (CollectionUtils.hasItems(headers)) {
            Log.d("NovoRestCall", "Headers:");
            for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                Log.d("NovoRestCall", "  " + header.getKey() + " : " +
                        StringUtils.makeString(header.getValue(), ","));
            }
        }
    }
}
