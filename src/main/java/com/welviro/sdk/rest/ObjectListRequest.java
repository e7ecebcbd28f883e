package com.welviro.sdk.rest;

import com.welviro.sdk.model.ListWrapper;

import java.util.Map;

public class ObjectListRequest<I, W extends ListWrapper<I>> extends ObjectRequest<W> {

    public static <I, W extends ListWrapper<I>> ObjectListRequest<I, W> GET(String resourcePath, Class<I> itemType,
                                                                               Class<W> wrapperType) {
        // The wrapper class is the type the response is mapped into. itemType is only stored here.
        return new ObjectListRequest<>(HttpMethod.GET, resourcePath, itemType, wrapperType);
    }

    public static <I, W extends ListWrapper<I>> ObjectListRequest<I, W> PUT(String resourcePath, Class<I> itemType,
                                                                               Class<W> wrapperType) {
        return new ObjectListRequest<>(HttpMethod.PUT, resourcePath, itemType, wrapperType);
    }

    public static <I, W extends ListWrapper<I>> ObjectListRequest<I, W> POST(String resourcePath, Class<I> itemType,
                                                                                Class<W> wrapperType) {
        return new ObjectListRequest<>(HttpMethod.POST, resourcePath, itemType, wrapperType);
    }

    public static <I, W extends ListWrapper<I>> ObjectListRequest<I, W> DELETE(String resourcePath, Class<I> itemType,
                                                                                  Class<W> wrapperType) {
        // Unlike ObjectRequest.DELETE, this maps the response into the wrapper type rather than
        // into Void.
        return new ObjectListRequest<>(HttpMethod.DELETE, resourcePath, itemType, wrapperType);
    }

    /**
     * Element class of the list. This class only stores it and exposes it through getItemType.
     */
    private Class<I> itemType;

    protected ObjectListRequest(HttpMethod method, String resourcePath,
                                Class<I> itemType, Class<W> wrapperType) {
        super(method, resourcePath, wrapperType);
        this.itemType = itemType;
    }

    public Class<I> getItemType() {
        return itemType;
    }

    @Override
    public ObjectListRequest<I, W> setRequestMethod(String requestMethod) {
        super.setRequestMethod(requestMethod);
        return this;
    }

    @Override
    public ObjectListRequest<I, W> setBaseUrl(String baseUrl) {
        super.setBaseUrl(baseUrl);
        return this;
    }

    @Override
    public ObjectListRequest<I, W> setResourcePath(String resourcePath) {
        super.setResourcePath(resourcePath);
        return this;
    }

    /**
     * Same splitting and empty-segment rules as the base method. Only the return type changes.
     */
    @Override
    public ObjectListRequest<I, W> appendPathComponent(String resourcePath) {
        super.appendPathComponent(resourcePath);
        return this;
    }

    @Override
    public ObjectListRequest<I, W> addQueryParam(String param, String value) {
        super.addQueryParam(param, value);
        return this;
    }

    /**
     * The base method rebuilds the whole query string; this override only narrows the return type.
     */
    @Override
    public ObjectListRequest<I, W> replaceQueryParam(String param, String value) {
        super.replaceQueryParam(param, value);
        return this;
    }

    @Override
    public ObjectListRequest<I, W> setRequestObject(Object requestObject) {
        super.setRequestObject(requestObject);
        return this;
    }

    @Override
    public ObjectListRequest<I, W> setRequestHeaders(Map<String, String> requestHeaders) {
        super.setRequestHeaders(requestHeaders);
        return this;
    }
}
