package com.jieli.lib.stream.udp;

/**
 * Result of an action: onSuccess with its result or onError with a code and a message.
 */
public interface IActionListener<T> {

    void onSuccess(T result);

    void onError(int code, String message);
}
