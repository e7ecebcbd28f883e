package com.welviro.sdk.rest;

import android.net.Uri;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Settings of the REST layer. The platform base URL, the optional debug base URL for the account
 * API and network tracing are read from system properties on every use, so they can be changed
 * at run time (for example to point the app at a server on this machine):
 * <ul>
 * <li>{@value #PLATFORM_URL_PROPERTY}: the platform API root, without a trailing path (default
 * {@value #DEFAULT_PLATFORM_URL});</li>
 * <li>{@value #DEBUG_URL_PROPERTY}: when set, replaces every account's API base URL (it must end
 * with the API path and no slash, e.g. http://127.0.0.1:8080/innovo/api);</li>
 * <li>{@value #NETWORK_TRACE_PROPERTY}: "true" logs every request and response.</li>
 * </ul>
 */
public class RestConfiguration {

    public static final String PLATFORM_URL_PROPERTY = "com.welviro.sdk.platformUrl";
    public static final String DEBUG_URL_PROPERTY = "com.welviro.sdk.debugBaseUrl";
    public static final String NETWORK_TRACE_PROPERTY = "com.welviro.sdk.networkTrace";
    public static final String DEFAULT_PLATFORM_URL = "https://platform.welviro.example";

    private final int keystoreResourceId;
    private final ObjectMapper objectMapper;
    private Uri appContentAuthority;
    private SSLSocketFactory novoSocketFactory;
    private HostnameVerifier novoHostNameVerifier;

    /**
     * @param keystoreResourceId raw resource of a BKS keystore with extra trusted certificates, or 0
     */
    public RestConfiguration(int keystoreResourceId) {
        this.keystoreResourceId = keystoreResourceId;

        JsonFactory factory = new JsonFactory();
        // The connection's stream is flushed and closed by NovoRestCall after writing.
        factory.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
        objectMapper = new ObjectMapper(factory);
        // Servers may send properties the models lack, and derived getters come back on
        // round trips.
        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public int getKeystoreResourceId() {
        return keystoreResourceId;
    }

    public Uri getAppContentAuthority() {
        return appContentAuthority;
    }

    public void setAppContentAuthority(Uri appContentAuthority) {
        this.appContentAuthority = appContentAuthority;
    }

    public SSLSocketFactory getNovoSocketFactory() {
        return novoSocketFactory != null ? novoSocketFactory : HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public void setNovoSocketFactory(SSLSocketFactory novoSocketFactory) {
        this.novoSocketFactory = novoSocketFactory;
    }

    public HostnameVerifier getNovoHostNameVerifier() {
        return novoHostNameVerifier != null ? novoHostNameVerifier : HttpsURLConnection.getDefaultHostnameVerifier();
    }

    public void setNovoHostNameVerifier(HostnameVerifier novoHostNameVerifier) {
        this.novoHostNameVerifier = novoHostNameVerifier;
    }

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    /**
     * Connect and read timeout of a request, in milliseconds.
     */
    public int getRequestTimeout() {
        return 30000;
    }

    public boolean isNetworkTraceEnabled() {
        return Boolean.parseBoolean(System.getProperty(NETWORK_TRACE_PROPERTY));
    }

    /**
     * Null unless set; see the class comment.
     */
    public String getDebugBaseUrl() {
        return System.getProperty(DEBUG_URL_PROPERTY);
    }

    public String getPlatformBaseUrl() {
        return System.getProperty(PLATFORM_URL_PROPERTY, DEFAULT_PLATFORM_URL);
    }
}
