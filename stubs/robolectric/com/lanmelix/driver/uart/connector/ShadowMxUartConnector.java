/*
 * Stand-in for libLibUartConnector, the serial port behind MxUartConnector: a port opens on any
 * path; bytes sent go to the fingerprint module plugged into that path (FingerModule.plugInto), and
 * its replies are what waitData / receive see. With no module on the port nothing ever answers.
 */
package com.lanmelix.driver.uart.connector;

import com.lanmelix.driver.FingerModule;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(MxUartConnector.class)
public class ShadowMxUartConnector {

    private static final Map<Long, FingerModule> PORTS = new HashMap<>();
    private static int lastHandle = 2;

    @Implementation
    protected static synchronized int open(String path, int baudRate) {
        PORTS.put((long) ++lastHandle, FingerModule.BUS.get(path));
        return lastHandle;
    }

    @Implementation
    protected static synchronized int close(long handle) {
        PORTS.remove(handle);
        return 0;
    }

    /** Drops whatever the module sent and nobody received. */
    @Implementation
    protected static synchronized int clear(long handle) {
        FingerModule module = PORTS.get(handle);
        if (module != null) {
            module.read(new byte[module.available()], 0, module.available());
        }
        return 0;
    }

    @Implementation
    protected static synchronized int nativeSend(long handle, byte[] data) {
        FingerModule module = PORTS.get(handle);
        if (module != null) {
            module.write(data, 0, data.length);
        }
        return data.length;
    }

    @Implementation
    protected static synchronized int receive(long handle, byte[] data) {
        FingerModule module = PORTS.get(handle);
        return module == null ? 0 : module.read(data, 0, data.length);
    }

    /** 0 when bytes wait, -1 (time-out) when none do: the module answers as soon as it is asked. */
    @Implementation
    protected static synchronized int waitData(long handle, int timeout) {
        FingerModule module = PORTS.get(handle);
        return module != null && module.available() > 0 ? 0 : -1;
    }
}
