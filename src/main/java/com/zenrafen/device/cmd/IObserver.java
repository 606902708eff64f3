package com.zenrafen.device.cmd;

/**
 * Receives the device's commands from the CommandBus.
 */
public interface IObserver<T> {
    void onCommand(T cmd);
}
