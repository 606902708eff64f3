package com.fh.hdutil;

/**
 * Marker of the screens and services that send and receive the app's broadcasts.
 */
public interface IActions {
}
