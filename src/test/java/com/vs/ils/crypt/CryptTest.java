/*
 * Checks that Crypt decodes what it encoded under the same salt, that another salt gives different
 * output, and that both calls return null when the first argument is not PKCRYPT_SECRET.
 */
package com.vs.ils.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CryptTest {

    private static final String PKCRYPT_SECRET = "dyAuYCM/bV==";

    @Test
    public void encodeAndDecodeRoundTripUnderSalt() {
        String encoded = Crypt.encode(PKCRYPT_SECRET, "meet at dawn", "salt");
        assertEquals("meet at dawn", Crypt.decode(PKCRYPT_SECRET, encoded, "salt"));
        assertNotEquals(encoded, Crypt.encode(PKCRYPT_SECRET, "meet at dawn", "pepper"));
    }

    @Test
    public void wrongSecretGivesNull() {
        assertNull(Crypt.encode("AAAA", "meet at dawn", "salt"));
        assertNull(Crypt.decode("AAAA", Crypt.encode(PKCRYPT_SECRET, "meet at dawn", "salt"), "salt"));
    }
}
