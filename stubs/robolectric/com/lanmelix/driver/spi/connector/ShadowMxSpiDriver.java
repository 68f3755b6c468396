/*
 * Stand-in for libSPIConnector, the SPI bus behind MxSpiDriver: openSpiCom gives a descriptor when
 * a fingerprint module is plugged into that device path (FingerModule.plugInto), else -1. Each
 * transfer is full duplex, one byte in and one out per clock: the module takes the host's bytes
 * (0x00 is idle) and clocks out its reply, 0x00 when it has nothing, so it sends images split too.
 */
package com.lanmelix.driver.spi.connector;

import com.lanmelix.driver.FingerModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(MxSpiDriver.class)
public class ShadowMxSpiDriver {

    private static final Map<Integer, FingerModule> DESCRIPTORS = new HashMap<>();
    private static int lastDescriptor = 2;

    @Implementation
    protected int openSpiCom(String com, int speed) {
        FingerModule module = FingerModule.BUS.get(com);
        if (module == null) {
            return -1;
        }
        module.splitImages = true;
        DESCRIPTORS.put(++lastDescriptor, module);
        return lastDescriptor;
    }

    @Implementation
    protected int closeSpi(int fd) {
        return DESCRIPTORS.remove(fd) == null ? -1 : 0;
    }

    @Implementation
    protected int transferSpi(int fd, byte[] send, byte[] receive, int len) {
        FingerModule module = DESCRIPTORS.get(fd);
        if (module == null) {
            return -1;
        }
        for (int i = 0; i < len; i++) {
            if (module.read(receive, i, 1) == 0) {
                receive[i] = 0;
            }
            if (send[i] != 0) {
                module.write(send, i, 1);
            }
        }
        return len;
    }
}
