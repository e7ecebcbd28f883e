/*
 * A fluent builder for one REST request: HTTP method, path and query (kept in a Uri.Builder),
 * headers, body object, optional base URL and result mapping. NovoRestCall's constructor reads it
 * through the getters. Setters return this so calls chain. setResourcePath replaces the
 * Uri.Builder, so any path components or query parameters added earlier are lost.
 */
package com.welviro.sdk.rest;

import android.net.Uri;
import android.util.Pair;

import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectRequest<R> {

    public static final String MAX_RESULTS_PARAM = "maxresults";

    public static final String START_INDEX_PARAM = "startindex";

    public enum HttpMethod {
        GET,
        PUT,
        POST,
        DELETE
    }

    public static <R> ObjectRequest<R> GET(String resourcePath, Class<R> resultType) {
        return new ObjectRequest<R>(HttpMethod.GET, resourcePath, resultType);
    }

    public static <R> ObjectRequest<R> PUT(String resourcePath, Class<R> resultType) {
        return new ObjectRequest<>(HttpMethod.PUT, resourcePath, resultType);
    }

    public static <R> ObjectRequest<R> POST(String resourcePath, Class<R> resultType) {
        return new ObjectRequest<>(HttpMethod.POST, resourcePath, resultType);
    }

    /**
     * DELETE is typed as ObjectRequest of Void and mapped through Void.class.
     */
    public static ObjectRequest<Void> DELETE(String resourcePath) {
        return new ObjectRequest<>(HttpMethod.DELETE, resourcePath, Void.class);
    }

    private String requestMethod;
    private Uri.Builder uriBuilder;
    private Map<String, String> requestHeaders;
    private Object requestObject;
    private String baseUrl;
    private RestResultType.Mapping<R> resultMapping;

    public ObjectRequest(HttpMethod requestMethod, String resourcePath, Class<R> resultType) {
        this(requestMethod, resourcePath, RestResultType.objectMapping(resultType));
    }

    public ObjectRequest(HttpMethod requestMethod, String resourcePath,
                         RestResultType.Mapping<R> resultMapping) {
        // The enum name becomes the HTTP method string, for example HttpMethod.PUT becomes "PUT".
        this.requestMethod = requestMethod.toString();
        this.resultMapping = resultMapping;

        setResourcePath(resourcePath);
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public ObjectRequest<R> setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
        return this;
    }

    /**
     * Starts a fresh builder, so any earlier path and query are discarded. Add query parameters
     * after this call. A null or empty path leaves the URI empty.
     */
    public ObjectRequest<R> setResourcePath(String resourcePath) {

        uriBuilder = new Uri.Builder();
        if (resourcePath != null && resourcePath.length() > 0) {
            appendPathComponent(resourcePath);
        }
        return (this);
    }

    public ObjectRequest<R> setBaseUrl(String baseURL) {
        this.baseUrl = baseURL;
        return this;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * Splits on "/" and skips empty pieces, so "users//42/" appends the segments "users" and "42",
     * and getResourceUri yields "/users/42". A lone "/" or an empty value is ignored.
     */
    public ObjectRequest<R> appendPathComponent(String value) {

        if (!StringUtils.isNullOrEmpty(value) && !value.equals("/")) {
            String[] paths = value.split("/");
            for (String path : paths) {
                if (!StringUtils.isNullOrEmpty(path)) {
                    uriBuilder.appendPath(path);
                }
            }
        }
        return (this);
    }

    public String getResourceUri() {
        return uriBuilder.build().toString();
    }

    /**
     * A null value or a missing name is ignored. Appending the same name again adds a second entry
     * rather than replacing the first.
     */
    public ObjectRequest<R> addQueryParam(String param, String value) {
        if (param == null || param.length() == 0 || value == null) {
            return this;
        }
        uriBuilder.appendQueryParameter(param, value);
        return this;
    }

    /**
     * Collects every current parameter, clears the query, re-appends all pairs whose name differs,
     * then adds the new value at the end. A null newValue therefore just removes the parameter.
     * Pairs come back grouped by name in order of first appearance. For example, replacing b in
     * "?a=1&b=2&a=3" with 9 gives "?a=1&a=3&b=9".
     */
    public ObjectRequest<R> replaceQueryParam(String param, String newValue) {
        if (param == null || param.length() == 0) {
            return this;
        }
        List<Pair<String, String>> queryParams = collectQueryParams();

        for (Pair<String, String> queryParam : queryParams) {
            String existingParam = queryParam.first;
            String existingValue = queryParam.second;
            if (!existingParam.equals(param)) {
                uriBuilder.appendQueryParameter(existingParam, existingValue);
            }
        }
        if (newValue != null) {
            uriBuilder.appendQueryParameter(param, newValue);
        }
        return this;
    }

    public ObjectRequest<R> setRequestObject(Object requestObject) {
        this.requestObject = requestObject;
        return this;
    }

    public Object getRequestObject() {
        return (requestObject);
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public ObjectRequest<R> setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
        return this;
    }

    public RestResultType.Mapping<R> getResultTypeMapping() {
        return resultMapping;
    }

    // Collects all current query parameters and clears them from the builder.
    private List<Pair<String, String>> collectQueryParams() {
        // Builds the URI only to read its query. The values are decoded here and re-encoded when
        // they are appended again.
        Uri uri = uriBuilder.build();
        Set<String> params = uri.getQueryParameterNames();

        List<Pair<String, String>> queryParams = new ArrayList<>();
        for (String param : params) {
            List<String> values = uri.getQueryParameters(param);
            if (CollectionUtils.hasItems(values)) {
                for (String value : values) {
                    queryParams.add(Pair.create(param, value));
                }
            }
        }
        // Clearing here is what lets replaceQueryParam rebuild the query from the returned list.
        uriBuilder.clearQuery();
        return queryParams;
    }
}
