package com.lanmelix.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

/** calcCCITT (CRC-16, polynomial 0x1021, MSB first) as the MSC key exchange checks it. */
public class CRC16Test {

    @Test
    public void calcCCITTGivesTheStandardCheckValues() {
        byte[] data = "xx123456789".getBytes(StandardCharsets.US_ASCII);
        // python3: binascii.crc_hqx(b'123456789', 0) and (…, 0xffff)
        assertEquals(0x31C3, CRC16.calcCCITT(data, 2, 9, 0));
        assertEquals(0x29B1, CRC16.calcCCITT(data, 2, 9, 0xFFFF));
    }
}
