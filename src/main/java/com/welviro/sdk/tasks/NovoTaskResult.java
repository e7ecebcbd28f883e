/*
 * Immutable carrier for one task outcome (value, error and caller-supplied extra data), where
 * success means only that the error is null, whatever the value.
 */
package com.welviro.sdk.tasks;

public class NovoTaskResult {
    private final Object value;
    private final Exception error;
    private final Object extraData;

    public NovoTaskResult(Object val, Exception error, Object extraData) {
        this.value = val;
        this.error = error;
        this.extraData = extraData;
    }

    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException where the value
     * is used.
     */
    public <T> T getValue() {
        return (T)value;
    }

    public <T> T getExtraData() {
        return (T)extraData;
    }

    public Exception getError() {
        return error;
    }

    public boolean succeeded() {
        return error == null;
    }

    public boolean failed() {
        return error != null;
    }
}
