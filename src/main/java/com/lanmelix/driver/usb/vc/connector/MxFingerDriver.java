package com.lanmelix.driver.usb.vc.connector;

/**
 * Byte transport to one device; counts and negative errors come back as ints.
 */
public interface MxFingerDriver {
    /**
     * open
     */
    int open(int flag);

    /**
     * close
     */
    int close(int flag);

    /**
     * device is open
     */
    boolean isOpen();

    /**
     * write data to device
     */
    int write(byte[] bytes, int offset, int length, long timeout);

    /**
     * read data from device
     */
    int read(byte[] bytes, int offset, int length, long timeout);
    
}
