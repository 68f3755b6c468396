package com.lanmelix.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DES3 as the licence request encrypts its fields. */
@RunWith(RobolectricTestRunner.class)
public class DES3Test {

    @Test
    public void encryptsWithTheDefaultKeyAndDecryptsBack() {
        // openssl enc -des-ede3 -K <hex of the key's first 24 bytes> -nosalt | base64
        assertEquals("9OV6tK/+lgQ=", DES3.encrypt("SM92M"));
        String key = "a key of some length";
        assertEquals("Gerät 7 · 指纹", DES3.decrypt(DES3.encrypt("Gerät 7 · 指纹", key), key));
    }

    @Test
    public void wrongKeyOrGarbageDecryptsToNull() {
        assertNull(DES3.decrypt(DES3.encrypt("SM92M", "one key"), "another key"));
        assertNull(DES3.decrypt("not base64 at all!", "one key"));
    }
}
