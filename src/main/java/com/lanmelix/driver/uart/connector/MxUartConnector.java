/*
 * Exposes the native UART connector library, loaded once when the class initializes, as static
 * calls that open a port, then clear, send, wait for and receive data on a long handle. Every
 * native call except errorInfo holds the class lock, so those calls run one at a time.
 */
package com.lanmelix.driver.uart.connector;

public class MxUartConnector {

    static {
        System.loadLibrary("LibUartConnector");
    }

    public synchronized static native int open(String param_comparam,int type);
    public synchronized static native int close(long handle);
    public synchronized static native int clear(long handle);
    private synchronized static native int nativeSend(long handle,byte[] wData);
    static public synchronized native String version();

    public static int send(long handle,byte[] wData) {
        return nativeSend(handle, wData);
    }

    public synchronized static native int receive(long handle,byte[] rData);
    public synchronized static native int waitData(long handle,int num);
    static public native String errorInfo(int nndErrCode);
}
