package com.jieli.lib.stream.interfaces;

/**
 * The commands of a CTP client.
 */
public interface ICommandApi {

    void createClient(String host, int port);

    void closeClient();

    void sendCommand(String id, String cmd, String... args);

    /**
     * Error codes that a client reports to its UdpDeviceListeners.
     */
    class UdpClientCode {
        /** The socket could not be bound after three tries. */
        public static final int ERROR_CREATE_SOCKET = 1;
        /** No socket was created within 60 seconds. */
        public static final int ERROR_CONNECTION_TIMEOUT = 2;
        /** Receiving failed five times in a row. */
        public static final int ERROR_RECEIVE = 3;

        public static String getDescForCode(int code) {
            switch (code) {
                case ERROR_CREATE_SOCKET:
                    return "Create udp socket failed";
                case ERROR_CONNECTION_TIMEOUT:
                    return "Create udp socket timeout";
                case ERROR_RECEIVE:
                    return "Receive udp data failed";
                default:
                    return "Unknown error";
            }
        }
    }
}
