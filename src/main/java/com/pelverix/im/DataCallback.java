package com.pelverix.im;

/**
 * Receives the result of an IM data request, or the data a listener is told about when it
 * changes. Listeners that only watch for changes need not handle errors.
 */
public interface DataCallback<T> {

    void onSuccess(T data);

    default void onError(Exception e) {
    }
}
