package com.welviro.sdk.rest;

/**
 * A failed call, carrying the server's error. The message is the error's message.
 */
public class ResourceErrorException extends Exception {
    private final ResourceError error;

    public ResourceErrorException(ResourceError error, Throwable cause) {
        super(error != null ? error.getErrorMessage() : null, cause);
        this.error = error;
    }

    public ResourceError getError() {
        return error;
    }
}
