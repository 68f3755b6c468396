/*
 * Drives an SPI device through native code. open hands the stored path and speed to the native
 * side and keeps the returned descriptor, which each transfer and close then use. Every write or
 * read is a single full-duplex transfer of at most MAX_PKG_LEN bytes: write drops the bytes
 * received, and read clocks data in by sending zeros. Set the path and speed before open, because
 * open is the only place they are read.
 */
package com.lanmelix.driver.spi.connector;

import android.util.Log;

import com.lanmelix.driver.usb.vc.connector.MxFingerDriver;

import java.util.Arrays;

public class MxSpiDriver implements MxFingerDriver {
    private final static String TAG = "MxSpiDriver";
    /**
     * One transfer max data length is 1024*4
     */
    public final static int MAX_PKG_LEN = 1024*4;
    public final static String DEFAULT_COM = "/dev/spidev0.0";
    public final static int DEFAULT_SPEED = 5000000;
    /**
     * Device file descriptor
     */
    private int fd = -1 ; //init -1

    static {
        // Runs when the class loads, so the native methods are bound before any instance exists;
        // if the library is missing, the class fails to load.
        System.loadLibrary("SPIConnector");
    }

    /** spi config */

    private int speed = DEFAULT_SPEED;

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    private String com = DEFAULT_COM;

    public String getCom() {
        return com;
    }

    public void setCom(String com) {
        this.com = com;
    }

    @Override
    public int open(int mode){
        /** open com */
        fd = openSpiCom(com,speed);
        if(fd<0){
            Log.i(TAG, "open: "+fd);
            return fd ;
        }
        Log.i(TAG, "open: "+fd);
        return fd;
    }

    @Override
    public int close(int mode){
        Log.i(TAG, "close: "+fd);
        int ret = closeSpi(fd);
        // Reset even when the native close reports failure, so isOpen reports closed afterwards.
        fd = -1 ;
        return ret;
    }

    @Override
    public boolean isOpen() {
        return fd>0 ;
    }

    @Override
    public int write(byte[] buffer, int offset, int timeout, long writeTimeout) {
        // Here timeout is the byte count, not a time: it sizes the scratch buffer and the
        // transfer, and any value above 4096 throws before anything is allocated.
        if (timeout > MAX_PKG_LEN){
            throw  new IllegalArgumentException("spi transfer max length is 4*1024 , current "+timeout);
        }
        byte[] rx_buff=new byte[timeout];
        int ret = -1;
        /* no copy case */
        if (offset==0 && timeout == buffer.length){
            return transfer(buffer,rx_buff,timeout);
        }
        /* copy case */
        if (ret < 0) {
            // Otherwise a slice is sent, e.g. offset 2 and timeout 3 send buffer[2..4].
            buffer= Arrays.copyOfRange(buffer,offset,offset+timeout);
            ret = transfer(buffer,rx_buff,timeout);
        }
        return ret;
    }

    @Override
    public int read(byte[] buffer, int offset, int timeout, long readTimeout) {
        if (timeout > MAX_PKG_LEN){
            throw  new IllegalArgumentException("spi transfer max length is 4*1024 , current "+timeout);
        }
        byte[] tx_buff=new byte[timeout];
        int ret = -1;
        /* no copy case */
        if (offset==0 && timeout == buffer.length){
            return transfer(tx_buff,buffer,timeout);
        }
        /* copy case */
        if (ret < 0) {
            // The data lands in a scratch array first, and only the ret bytes reported by the
            // native call are copied into buffer at offset; a zero or negative ret leaves buffer
            // untouched.
            byte[] newReceiveBuff = new byte[timeout];
            /* tmp transfer */
            ret = transfer(tx_buff,newReceiveBuff,timeout);
            // refill buffer
            if (ret > 0) {
                System.arraycopy(newReceiveBuff,0,buffer,offset,ret);
            }
        }
        return ret;
    }

    public final int transfer(byte[] send_buff, byte[] receive_buff, int len) {
        int ret = transferSpi(fd, send_buff,receive_buff, len);
        return ret ;
    }

    native private int openSpiCom(String com,int speed);

    native private int openSpi(int fd);

    native private int closeSpi(int fd);

    native private int transferSpi(int fd, byte[] send_buff,byte[] receive_buff, int len);

}
