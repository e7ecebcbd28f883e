package com.welviro.sdk.rest;

import com.welviro.sdk.util.JsonModel;

/**
 * The error a server reports in a failed response's JSON body, or one built from the HTTP status.
 */
@JsonModel
public class ResourceError {
    private int statusCode;
    private String errorMessage;

    public ResourceError() {
    }

    public ResourceError(int statusCode, String errorMessage) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
