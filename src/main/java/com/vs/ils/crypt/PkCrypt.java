/*
 * Builds key strings and payload wrappers entirely from chained Crypt.encode and Crypt.decode
 * calls, each gated by PKCRYPT_SECRET and keyed by a salt string. makeKeyPair encodes a plain
 * string with SHARED_SALT into a shared string. It then wraps that string once with PUBLIC_SALT
 * and once with PRIVATE_SALT, so either key unwraps to the same shared string.
 * encryptWithPublicKey pairs with decryptWithPrivateKey, and encryptWithPrivateKey with
 * decryptWithPublicKey, because each pair derives the same salt. The receipt, fingerprint and ILS
 * methods build text and pass it through these wrappers.
 */
package com.vs.ils.crypt;

public class PkCrypt {

    private static final String PKCRYPT_SECRET = "dyAuYCM/bV==";

    private static String KEY_TAG_KEY = "pkrptpttk";
    private static String KEY_TAG_VALUE = "pcqktrzyk";

    private static String PUBLIC_SALT = "mau2wbd";
    private static String PRIVATE_SALT = "48cn3hgsghs";
    private static String SHARED_SALT = "mcd8h487ws";

    public static String[] makeKeyPair(String secret, String plain) {
        // Methods taking a secret require it to decode with KEY_TAG_KEY to KEY_TAG_VALUE.
        // makePublicKey and the other internal callers build it as Crypt.encode(PKCRYPT_SECRET,
        // KEY_TAG_VALUE, KEY_TAG_KEY), which this decode reverses.
        String check = Crypt.decode(PKCRYPT_SECRET, secret, KEY_TAG_KEY);
        if (!check.equals(KEY_TAG_VALUE)) return null;
        String[] keypair = new String[2];
        String shared = Crypt.encode(PKCRYPT_SECRET, plain, SHARED_SALT);
        keypair[0] = Crypt.encode(PKCRYPT_SECRET, shared, PUBLIC_SALT);
        keypair[1] = Crypt.encode(PKCRYPT_SECRET, shared, PRIVATE_SALT);
        return keypair;
    }

    public static String makePublicKey(String plain) {
        // Issues the accepted secret itself and returns only index 0, the public key.
        return makeKeyPair(Crypt.encode(PKCRYPT_SECRET, KEY_TAG_VALUE, KEY_TAG_KEY), plain)[0];
    }

    public static String encryptWithPublicKey(String secret, String publicKey) {
        // The public key unwraps to the shared string, which is re-encoded with SHARED_SALT to
        // form the salt. decryptWithPrivateKey derives that same salt from the private key.
        return Crypt.encode(PKCRYPT_SECRET, secret, Crypt.encode(PKCRYPT_SECRET, Crypt.decode(PKCRYPT_SECRET, publicKey, PUBLIC_SALT), SHARED_SALT));
    }

    public static String decryptWithPublicKey(String encoded, String publicKey) {
        // The salt is the shared string itself, the same salt encryptWithPrivateKey derives from
        // the private key.
        return Crypt.decode(PKCRYPT_SECRET, encoded, Crypt.decode(PKCRYPT_SECRET, publicKey, PUBLIC_SALT));
    }

    public static String encryptWithPrivateKey(String secret, String plain, String privateKey) {
        String check = Crypt.decode(PKCRYPT_SECRET, secret, KEY_TAG_KEY);
        if (!check.equals(KEY_TAG_VALUE)) return null;
        return Crypt.encode(PKCRYPT_SECRET, plain, Crypt.decode(PKCRYPT_SECRET, privateKey, PRIVATE_SALT));
    }

    public static String decryptWithPrivateKey(String secret, String encoded, String privateKey) {
        String check = Crypt.decode(PKCRYPT_SECRET, secret, KEY_TAG_KEY);
        if (!check.equals(KEY_TAG_VALUE)) return null;
        return Crypt.decode(PKCRYPT_SECRET, encoded, Crypt.encode(PKCRYPT_SECRET, Crypt.decode(PKCRYPT_SECRET, privateKey, PRIVATE_SALT), SHARED_SALT));
    }

    public static String decryptWithPrivateKeyFromPublicKey(String secret, String encoded, String publicKey) {
        String check = Crypt.decode(PKCRYPT_SECRET, secret, KEY_TAG_KEY);
        if (!check.equals(KEY_TAG_VALUE)) return null;
        // Unwrapping both layers yields the plain string that was given to makeKeyPair, which then
        // regenerates the matching private key.
        String shared = Crypt.decode(PKCRYPT_SECRET, Crypt.decode(PKCRYPT_SECRET, publicKey, PUBLIC_SALT), SHARED_SALT);
        String privateKey = makeKeyPair(Crypt.encode(PKCRYPT_SECRET, KEY_TAG_VALUE, KEY_TAG_KEY), shared)[1];
        return decryptWithPrivateKey(secret, encoded, privateKey);
    }

    //========================================
    // Return Receipt
    //========================================

    public static String makeReturnReceipt(String source, String emailAddr, String userId, String serviceAddrId) {

        // A null or empty userId falls back to the email address.
        if (userId == null || userId.equals("")) {
            userId = emailAddr;
        }

        // For userId "u1", source "web" and a null serviceAddrId, the payload is "u1$web:". Only
        // the email address seeds the key pair, so decryptWithPublicKey with
        // makePublicKey(emailAddr) reverses the result.
        String encrypted = userId + "$" + source + ":" + (serviceAddrId == null ? "" : serviceAddrId);

        String[] keyPair = makeKeyPair(Crypt.encode(PKCRYPT_SECRET, KEY_TAG_VALUE, KEY_TAG_KEY), emailAddr);
        String privateKey = keyPair[1];

        String secret = Crypt.encode(PKCRYPT_SECRET, KEY_TAG_VALUE, KEY_TAG_KEY);

        encrypted = PkCrypt.encryptWithPrivateKey(secret, encrypted, privateKey);

        return "rr=" + encrypted;
    }

    //========================================
    // System Fingerprint
    //========================================

    private final static String FINGERPRINT_SERIAL = String.valueOf(5432);

    public static String makeSystemFingerprint(String source, String emailAddr, String userId, long tStamp, String serviceAddrId) {

        if (userId == null || userId.equals("")) {
            userId = emailAddr;
        }

        // With serviceAddrId "s9" and tStamp 1000, the payload becomes "u1$web:s9:1000".
        String encrypted = userId + "$" + source + ":" + (serviceAddrId == null ? "" : serviceAddrId) + ":" + String.valueOf(tStamp);

        String[] keyPair = makeKeyPair(Crypt.encode(PKCRYPT_SECRET, KEY_TAG_VALUE, KEY_TAG_KEY), emailAddr);
        String privateKey = keyPair[1];

        String secret = Crypt.encode(PKCRYPT_SECRET, KEY_TAG_VALUE, KEY_TAG_KEY);

        encrypted = PkCrypt.encryptWithPrivateKey(secret, encrypted, privateKey);

        return "fp=" + encrypted;
    }

    //================================================================================================
    //== ILS Packet encryption
    //================================================================================================

    public static String encryptIls(String plain, String tKey) {

        // indexOf > 0 needs "nowts" after the first character. The required prefix already fills
        // the start, so any occurrence qualifies.
        if (!plain.startsWith("system=ILS;version=") || plain.indexOf("nowts") <= 0) {
            return null;
        }

        // The tag is the two numeric strings joined, "98765432;". The sum of the tagged text's
        // chars is then appended as ";cksm=N".
        plain = ILS_PREFIX_CODE + FINGERPRINT_SERIAL + ";" + plain;
        long checksum = checksum(plain);
        plain = plain + ";cksm=" + checksum;

        // Applies two layers: the inner one is keyed by tKey, and the outer one by tKey encoded
        // with salt "cryptils". decryptIls removes them in reverse order.
        return Crypt.encode(PKCRYPT_SECRET, Crypt.encode(PKCRYPT_SECRET, plain, tKey), Crypt.encode(PKCRYPT_SECRET, tKey, "cryptils"));
    }

    public static String decryptIls(String encrypted, String tKey) {

        String plain = Crypt.decode(PKCRYPT_SECRET, Crypt.decode(PKCRYPT_SECRET, encrypted, Crypt.encode(PKCRYPT_SECRET, tKey, "cryptils")), tKey);

        if (plain.startsWith(ILS_PREFIX_CODE + FINGERPRINT_SERIAL + ";")) {

            int ckCodeIdx = plain.lastIndexOf(";cksm=");
            // Rejects tagged input whose checksum marker is absent (lastIndexOf gives -1) or sits
            // within the first six chars.
            if (ckCodeIdx <= 5) return null;
            String cksmPrefix = plain.substring(ckCodeIdx + 1);
            plain = plain.substring(0, ckCodeIdx);

            String ckCodeStr = cksmPrefix.substring(cksmPrefix.indexOf("=") + 1);
            // An unparsable checksum leaves -1, which never matches, since a sum of char codes is
            // never negative.
            long ckCode = -1;
            try {
                ckCode = Long.parseLong(ckCodeStr);
            } catch (Throwable err) {
            }

            long checksum = checksum(plain);
            if (checksum != ckCode) return null;

            // Drops the tag up to its first ';'. Input without the tag skips checksum checking and
            // goes straight to the format check.
            plain = plain.substring(plain.indexOf(";") + 1);
        }

        if (!plain.startsWith("system=ILS;version=") || plain.indexOf("nowts") <= 0) {
            return null;
        }

        return plain;
    }

    private final static String ILS_PREFIX_CODE = String.valueOf(9876);

    private static long checksum(String data) {
        long checksum = 0;
        for (int i = 0; i < data.length(); i++) {
            // Adds each UTF-16 code unit: "ab" gives 97 + 98 = 195.
            checksum += data.charAt(i);
        }
        return checksum;
    }
}
