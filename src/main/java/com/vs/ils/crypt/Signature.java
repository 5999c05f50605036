/*
 * Computes a digest of a jar file's bytes and returns it in three forms, keyed by a key pair
 * derived from an email address. The jar is found as a file path or, failing that, as a system
 * class-loader resource. Its signed bytes are summed into a hex string between fixed literals, and
 * a CRC32 of that string is prefixed. Failures come back as a three-element array with a message
 * at index 0 and nulls elsewhere, rather than as an exception.
 */
package com.vs.ils.crypt;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.zip.CRC32;

public class Signature {

    private static final String PKCRYPT_SECRET = "dyAuYCM/bV==";

    private static String KEY_TAG_KEY = "pkrptpttk";
    private static String KEY_TAG_VALUE = "pcqktrzyk";

    public static String[] makeLibDigest(String jarFile, String secret, String emlAddr, boolean skipEncryption) {

        String digestJarFileName = null;
        String digestEncrypted = null;
        String digestEncryptedPrivateKey = null;

        String[] keyPair = PkCrypt.makeKeyPair(Crypt.encode(PKCRYPT_SECRET, KEY_TAG_VALUE, KEY_TAG_KEY), emlAddr);

        File f = new File(jarFile);
        if (!f.exists()) {
            URL url = ClassLoader.getSystemResource(jarFile);
            if (url == null) {
                return new String[]{
                        ("Error: Jar file " + jarFile + " not found.  Check your classpath. Ts: " + (new Date()).getTime()),
                        digestEncrypted,
                        digestEncryptedPrivateKey
                };
            }
            // URI.getPath decodes percent escapes in the resource URL's file part. In this branch
            // jarFile keeps its given name, while the branch below cuts it to the part after the
            // last '/' or, failing that, the last '\\'.
            digestJarFileName = URI.create(url.getFile()).getPath();
        }
        else {
            digestJarFileName = jarFile;
            int lastSlash = jarFile.lastIndexOf("/");
            if (lastSlash < 0) lastSlash = jarFile.lastIndexOf("\\");
            if (lastSlash >= 0) {
                jarFile = jarFile.substring(lastSlash + 1);
            }
        }

        FileInputStream fIn = null;
        String digest = "";

        try {
            File digestFile = new File(digestJarFileName);
            long len = digestFile.length();
            // The buffer is sized from the file length and filled by one read call, and only the
            // bytes that call returned are summed. Bytes are signed, so the sum can be negative,
            // and Long.toHexString then shows its 64-bit two's-complement form.
            byte[] buf = new byte[(int) len];
            fIn = new FileInputStream(digestJarFileName);
            int read = fIn.read(buf);
            if (read < 0) read = buf.length;
            long sum = 0;
            for (int i = 0; i < read; i++) sum += buf[i];
            digest = "180974e8hG78E91X" + Long.toHexString(sum) + "f8376d3";
        }
        catch (Throwable err) {
            return new String[]{
                    ("Error: got exception: " + err.getClass().getName() + ", message: " + err.getMessage() + ". Ts: " + (new Date()).getTime()),
                    digestEncrypted,
                    digestEncryptedPrivateKey
            };
        }
        finally {
            if (fIn != null) {
                try {
                    fIn.close();
                }
                catch (Throwable ignored) {
                }
            }
        }

        byte[] bytes = digest.getBytes();
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        // Produces "<crc>;<digest>", with the CRC32 taken over the digest's bytes in the platform
        // default charset.
        digest = String.valueOf(crc32.getValue()) + ";" + digest;

        String emailAddrCt = Crypt.encode(PKCRYPT_SECRET, digest, jarFile);
        String secretKey = secret;
        if (!skipEncryption) {
            // Unless skipEncryption is set, secret is unwrapped with the private key, matching
            // text made by encryptWithPublicKey with this key pair. Otherwise it is used as given.
            secretKey = PkCrypt.decryptWithPrivateKey(Crypt.encode(PKCRYPT_SECRET, KEY_TAG_VALUE, KEY_TAG_KEY), secret, keyPair[1]);
        }
        String digestCt = Crypt.encode(PKCRYPT_SECRET, digest, secretKey);
        digestEncrypted = PkCrypt.encryptWithPublicKey(digestCt, keyPair[0]);

        // When skipEncryption is set, index 2 is the secret wrapped with the public key, and
        // otherwise the unwrapped secret. Index 0 is the digest keyed by that secret, and index 1
        // is that value wrapped with the public key.
        digestEncryptedPrivateKey = skipEncryption
                ? PkCrypt.encryptWithPublicKey(secretKey, keyPair[0])
                : secretKey;

        return new String[]{
                digestCt,
                digestEncrypted,
                digestEncryptedPrivateKey
        };
    }
}
