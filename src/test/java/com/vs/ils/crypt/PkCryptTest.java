/*
 * Exercises PkCrypt with one secret and one address. Key pairs, public and private key encryption,
 * return receipts and system fingerprints are read back and compared with the plain text. Every
 * secret-taking call is checked to return null for a wrong secret. The ILS packet tests cover a
 * round trip, refusal of malformed text, a wrong key and a broken checksum. The checksum case
 * unwraps and rewraps the packet layers by hand with Crypt.
 */
package com.vs.ils.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PkCryptTest {

    private static final String PKCRYPT_SECRET = "dyAuYCM/bV==";
    /**
     * Built exactly as in Example, so the secret-gated calls accept it; "AAAA" is used elsewhere
     * as the rejected value.
     */
    private static final String SECRET = Crypt.encode(PKCRYPT_SECRET, "pcqktrzyk", "pkrptpttk");
    private static final String ADDRESS = "bob@example.net";

    @Test
    public void keyPairForAnAddress() {
        String[] keyPair = PkCrypt.makeKeyPair(SECRET, ADDRESS);
        // The public key depends on the address alone, since makePublicKey without any secret
        // matches the pair's first element.
        assertEquals(PkCrypt.makePublicKey(ADDRESS), keyPair[0]);
        String[] other = PkCrypt.makeKeyPair(SECRET, "eve@example.net");
        assertNotEquals(keyPair[0], other[0]);
        assertNotEquals(keyPair[1], other[1]);
    }

    @Test
    public void publicKeyEncryptionReadsBackWithPrivateKey() {
        String[] keyPair = PkCrypt.makeKeyPair(SECRET, ADDRESS);
        String encoded = PkCrypt.encryptWithPublicKey("meet at dawn", keyPair[0]);
        assertEquals("meet at dawn", PkCrypt.decryptWithPrivateKey(SECRET, encoded, keyPair[1]));
        // Given the secret, the public key is enough to decrypt, just as the private key is.
        assertEquals("meet at dawn", PkCrypt.decryptWithPrivateKeyFromPublicKey(SECRET, encoded, keyPair[0]));
    }

    @Test
    public void privateKeyEncryptionReadsBackWithPublicKey() {
        String[] keyPair = PkCrypt.makeKeyPair(SECRET, ADDRESS);
        String encoded = PkCrypt.encryptWithPrivateKey(SECRET, "meet at dawn", keyPair[1]);
        assertEquals("meet at dawn", PkCrypt.decryptWithPublicKey(encoded, keyPair[0]));
    }

    @Test
    public void returnReceiptReadsBackWithPublicKey() {
        String receipt = PkCrypt.makeReturnReceipt("web", ADDRESS, "bob", "svc7");
        assertTrue(receipt.startsWith("rr="));
        // After the three-character prefix the receipt reads userId$system:service, here
        // bob$web:svc7.
        assertEquals("bob$web:svc7", PkCrypt.decryptWithPublicKey(receipt.substring(3), PkCrypt.makePublicKey(ADDRESS)));
    }

    @Test
    public void systemFingerprintReadsBackWithPublicKey() {
        String fingerprint = PkCrypt.makeSystemFingerprint("web", ADDRESS, "bob", 1234L, "svc7");
        assertTrue(fingerprint.startsWith("fp="));
        // The fingerprint is the receipt layout followed by one more colon and the timestamp.
        assertEquals("bob$web:svc7:1234", PkCrypt.decryptWithPublicKey(fingerprint.substring(3), PkCrypt.makePublicKey(ADDRESS)));
    }

    @Test
    public void receiptAndFingerprintFallBackToAddressAndEmptyService() {
        String publicKey = PkCrypt.makePublicKey(ADDRESS);
        for (String userId : new String[]{null, ""}) {
            assertEquals(ADDRESS + "$web:", PkCrypt.decryptWithPublicKey(PkCrypt.makeReturnReceipt("web", ADDRESS, userId, null).substring(3), publicKey));
            assertEquals(ADDRESS + "$web::1234", PkCrypt.decryptWithPublicKey(PkCrypt.makeSystemFingerprint("web", ADDRESS, userId, 1234L, null).substring(3), publicKey));
        }
    }

    @Test
    public void wrongSecretGivesNullFromEveryGatedCall() {
        String[] keyPair = PkCrypt.makeKeyPair(SECRET, ADDRESS);
        // encryptWithPublicKey takes no secret, so the ciphertext is made up front and only the
        // gated calls get "AAAA".
        String encoded = PkCrypt.encryptWithPublicKey("meet at dawn", keyPair[0]);
        assertNull(PkCrypt.makeKeyPair("AAAA", ADDRESS));
        assertNull(PkCrypt.encryptWithPrivateKey("AAAA", "meet at dawn", keyPair[1]));
        assertNull(PkCrypt.decryptWithPrivateKey("AAAA", encoded, keyPair[1]));
        assertNull(PkCrypt.decryptWithPrivateKeyFromPublicKey("AAAA", encoded, keyPair[0]));
    }

    @Test
    public void ilsPacketRoundTrip() {
        String plain = "system=ILS;version=1;nowts=1797533401081;msg=meet at dawn";
        assertEquals(plain, PkCrypt.decryptIls(PkCrypt.encryptIls(plain, "k1"), "k1"));
    }

    @Test
    public void ilsRefusesOtherTextsKeysAndChecksums() {
        // Text whose system field is not ILS, or that lacks a nowts field, is refused with null.
        assertNull(PkCrypt.encryptIls("system=XYZ;version=1;nowts=1", "k1"));
        assertNull(PkCrypt.encryptIls("system=ILS;version=1;msg=meet at dawn", "k1"));

        String encrypted = PkCrypt.encryptIls("system=ILS;version=1;nowts=1", "k1");
        assertNull(PkCrypt.decryptIls(encrypted, "k2"));

        // The outer layer's salt is the key encoded under "cryptils", and the inner layer is
        // salted with the key itself, so two decodes expose the packet with its cksm field.
        String outerSalt = Crypt.encode(PKCRYPT_SECRET, "k1", "cryptils");
        String packet = Crypt.decode(PKCRYPT_SECRET, Crypt.decode(PKCRYPT_SECRET, encrypted, outerSalt), "k1");
        // Putting a 1 right after ";cksm=" alters only the checksum digits; rewrapped in the same
        // layers, decryptIls must return null on the checksum alone.
        String broken = packet.replace(";cksm=", ";cksm=1");
        assertNull(PkCrypt.decryptIls(Crypt.encode(PKCRYPT_SECRET, Crypt.encode(PKCRYPT_SECRET, broken, "k1"), outerSalt), "k1"));
    }
}
