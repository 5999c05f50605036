/*
 * Checks Signature.makeLibDigest on pom.xml and on a class-path file. The first element decodes
 * under the key to a CRC32 value, a semicolon and the checked text. The other two elements hold
 * the digest and the key encrypted for the address, while a missing file gives an error text and
 * two nulls.
 */
package com.vs.ils.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;
import org.junit.Test;

public class SignatureTest {

    private static final String PKCRYPT_SECRET = "dyAuYCM/bV==";
    private static final String SECRET = Crypt.encode(PKCRYPT_SECRET, "pcqktrzyk", "pkrptpttk");
    private static final String ADDRESS = "bob@example.net";

    @Test
    public void libDigestOfFileOnDisk() {
        String[] keyPair = PkCrypt.makeKeyPair(SECRET, ADDRESS);
        String[] digest = Signature.makeLibDigest("pom.xml", "key", ADDRESS, true);

        // Decoding yields "crc;text", where crc is the decimal CRC32 of the bytes after the first
        // semicolon.
        String plain = Crypt.decode(PKCRYPT_SECRET, digest[0], "key");
        int semicolon = plain.indexOf(';');
        CRC32 crc32 = new CRC32();
        crc32.update(plain.substring(semicolon + 1).getBytes());
        assertEquals(String.valueOf(crc32.getValue()), plain.substring(0, semicolon));

        // Both extra elements read back with the address's private key, to the digest and to the
        // key.
        assertEquals(digest[0], PkCrypt.decryptWithPrivateKey(SECRET, digest[1], keyPair[1]));
        assertEquals("key", PkCrypt.decryptWithPrivateKey(SECRET, digest[2], keyPair[1]));
    }

    @Test
    public void libDigestTakesEncryptedKeyWithoutSkipEncryption() {
        String encryptedKey = PkCrypt.encryptWithPublicKey("key", PkCrypt.makePublicKey(ADDRESS));
        // With false the key arrives encrypted for the address; the digest matches the plain-key
        // one, and the third element is the plain key.
        String[] digest = Signature.makeLibDigest("pom.xml", encryptedKey, ADDRESS, false);
        assertEquals(Signature.makeLibDigest("pom.xml", "key", ADDRESS, true)[0], digest[0]);
        assertEquals("key", digest[2]);
    }

    @Test
    public void libDigestFindsClassPathAndReportsMissingFile() {
        // A path missing on disk is also looked up on the class path, spaces included, and both
        // give the same digest.
        assertEquals(Signature.makeLibDigest("src/test/resources/dir with space/lib.txt", "key", ADDRESS, true)[0],
                Signature.makeLibDigest("dir with space/lib.txt", "key", ADDRESS, true)[0]);

        String[] missing = Signature.makeLibDigest("no-such.jar", "key", ADDRESS, true);
        assertTrue(missing[0].startsWith("Error: Jar file no-such.jar not found"));
        assertNull(missing[1]);
        assertNull(missing[2]);
    }
}
