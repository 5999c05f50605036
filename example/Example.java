/*
 * Command-line demo that takes an address, a message and a file path and prints the result of each
 * PkCrypt and Signature step in turn. It first derives a secret with Crypt.encode, then makes a
 * key pair for the address and encrypts the message with the public key, reading it back with the
 * private key. It then reads a return receipt back with the public key, round-trips an ILS packet
 * and makes a library digest of the file. The derived secret has to exist before makeKeyPair and
 * decryptWithPrivateKey, which take it as their first argument.
 */
import com.vs.ils.crypt.Crypt;
import com.vs.ils.crypt.PkCrypt;
import com.vs.ils.crypt.Signature;

public class Example {

    private static final String PKCRYPT_SECRET = "dyAuYCM/bV==";

    private static String KEY_TAG_KEY = "pkrptpttk";
    private static String KEY_TAG_VALUE = "pcqktrzyk";

    public static void main(String[] args) {
        // Fewer than three arguments exits with status 1; extra arguments are ignored.
        if (args.length < 3) {
            System.out.println("usage: java -cp target/classes example/Example.java <address> <message> <file>");
            System.exit(1);
        }
        String address = args[0];
        String message = args[1];
        String file = args[2];
        // Same call the tests use to build SECRET, so the secret-gated calls below accept it.
        String secret = Crypt.encode(PKCRYPT_SECRET, KEY_TAG_VALUE, KEY_TAG_KEY);

        String[] keyPair = PkCrypt.makeKeyPair(secret, address);
        System.out.println("public key:  " + keyPair[0]);
        System.out.println("private key: " + keyPair[1]);

        String encrypted = PkCrypt.encryptWithPublicKey(message, keyPair[0]);
        System.out.println("encrypted:   " + encrypted);
        System.out.println("decrypted:   " + PkCrypt.decryptWithPrivateKey(secret, encrypted, keyPair[1]));

        String receipt = PkCrypt.makeReturnReceipt("example", address, null, null);
        System.out.println("receipt:     " + receipt);
        // Drops the three-character "rr=" prefix; with null user id and service the text reads the
        // address followed by "$example:".
        System.out.println("receipt has: " + PkCrypt.decryptWithPublicKey(receipt.substring(3), keyPair[0]));

        String packet = PkCrypt.encryptIls("system=ILS;version=1;nowts=" + System.currentTimeMillis() + ";msg=" + message, address);
        System.out.println("ILS packet:  " + packet);
        System.out.println("ILS read:    " + PkCrypt.decryptIls(packet, address));

        // With true the key is taken as given; the second and third elements come back encrypted
        // for the address, and a missing file yields an error text and two nulls.
        String[] digest = Signature.makeLibDigest(file, "example-key", address, true);
        System.out.println("digest:      " + digest[0]);
        System.out.println("for address: " + digest[1]);
        System.out.println("key:         " + digest[2]);
    }
}
