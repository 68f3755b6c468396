/*
 * Stand-in for libSPIConnector, the SPI bus behind MxSpiDriver: openSpiCom gives a descriptor when
 * a fingerprint module is plugged into that device path (FingerModule.plugInto), else -1. Each
 * transfer is full duplex, one byte in and one out per clock: the module takes the host's bytes
 * (0x00 is idle) and clocks out its reply, 0x00 when it has nothing, so it sends images split too.
 * An SM228 module's request (first byte 0xE0 / 0xE1) comes whole in one transfer, zeros included.
 */
package com.lanmelix.driver.spi.connector;

import com.lanmelix.driver.FingerModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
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
        if ((send[0] & 0xF0) == 0xE0) {
            // an SM228 request: one whole frame a transfer, zeros included
            module.sm228Request(Arrays.copyOf(send, len));
            Arrays.fill(receive, 0, len, (byte) 0);
            return len;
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
