/*
 * Converts strings to and from a Base64 text form in which every 6-bit group is XORed with a key
 * from 0 to 31. The key is the low five bits of a salt string's hashCode, or 0 when the salt is
 * null. The public encode and decode first run their secret argument through the same decoder
 * keyed by CHECK_HEADER_A, and return null unless the result equals CHECK_HEADER_B. Encoding and
 * decoding with the same salt are inverses.
 */
package com.vs.ils.crypt;

public class Crypt {

    private static String CHECK_HEADER_A = "krptptt";
    private static String CHECK_HEADER_B = "cqktrzy";

    //========================================
    // Base64 encoding
    //========================================

    private static char[] base64Encode(char[] data, int keyByte) {
        // Every 3 input chars become 4 output chars, rounding up: 4 chars give ((4+2)/3)*4 = 8.
        char[] out = new char[((data.length + 2) / 3) * 4];
        for (int i = 0, index = 0; i < data.length; i += 3, index += 4) {
            boolean quad = false;
            boolean trip = false;
            // Masking keeps only the low byte of each char, so higher bits are dropped and chars
            // above 0xFF do not round-trip.
            int val = (0xFF & data[i]);
            val <<= 8;
            if ((i + 1) < data.length) {
                val |= (0xFF & data[i + 1]);
                trip = true;
            }
            val <<= 8;
            if ((i + 2) < data.length) {
                val |= (0xFF & data[i + 2]);
                quad = true;
            }
            // A missing trailing byte selects index 64, the '=' pad, which is never XORed. Real
            // groups stay within 0..63 because the key is at most 31. Trace with key 0: "A" gives
            // val 0x410000, two pads, then 16 and 16, so "QQ==".
            out[index + 3] = ALPHABET[quad ? val & 0x3F ^ keyByte : 64];
            val >>= 6;
            out[index + 2] = ALPHABET[trip ? val & 0x3F ^ keyByte : 64];
            val >>= 6;
            out[index + 1] = ALPHABET[val & 0x3F ^ keyByte];
            val >>= 6;
            out[index + 0] = ALPHABET[val & 0x3F ^ keyByte];
        }
        return out;
    }

    private static String base64Encode(String input, String secret) {
        return String.valueOf(base64Encode(input.toCharArray(), secret == null ? 0 : secret.hashCode() & 0x1F));
    }

    public static String encode(String secret, String plain, String salt) {
        String check = base64Decode(secret, CHECK_HEADER_A);
        if (!check.equals(CHECK_HEADER_B)) return null;
        return base64Encode(plain, salt);
    }

    //========================================
    // Base64 decoding
    //========================================

    private static char ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();

    /**
     * Holds the 6-bit value of each char below 256, and -1 for chars that decode skips, including
     * the '=' pad.
     */
    private static byte DECODE_TABLE[] = new byte[256];

    static {
        for (int i = 0; i < 256; i++) DECODE_TABLE[i] = -1;
        for (int i = 'A'; i <= 'Z'; i++) DECODE_TABLE[i] = (byte) ((i - 'A') + 0);
        for (int i = 'a'; i <= 'z'; i++) DECODE_TABLE[i] = (byte) ((i - 'a') + 26);
        for (int i = '0'; i <= '9'; i++) DECODE_TABLE[i] = (byte) ((i - '0') + 52);
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;
    }

    private static char[] base64Decode(char[] input, int keyByte) {
        int prunedLength = input.length;
        for (int i = 0; i < input.length; i++) {
            if (input[i] > 0xFF || DECODE_TABLE[input[i]] < 0) {
                --prunedLength;
            }
        }
        // Output length comes from the count of valid chars. Each full group of 4 yields 3, a
        // trailing 3 yields 2, a trailing 2 yields 1, and a lone trailing char yields nothing.
        int length = (prunedLength / 4) * 3;
        if ((prunedLength % 4) == 3) length += 2;
        if ((prunedLength % 4) == 2) length += 1;
        char[] out = new char[length];
        int bits = 0;
        int pbits = 0;
        int j = 0;
        for (int i = 0; i < input.length; i++) {
            char c = input[i];
            int b = c > 0xFF ? -1 : DECODE_TABLE[c];
            // XOR with the same key that encode used restores the original 6-bit value.
            if (keyByte > 0 && b >= 0) b ^= keyByte;
            if (b >= 0) {
                pbits = pbits << 6;
                bits += 6;
                pbits |= b;
                // Bits accumulate in pbits, and once 8 or more are pending, the top 8 become one
                // output char. For "QQ==" with key 0, pbits goes 16, then 1040 with 12 bits, which
                // emits (1040>>4)&0xFF = 65, 'A'.
                if (bits >= 8) {
                    bits -= 8;
                    out[j++] = (char) ((pbits >> bits) & 0xFF);
                }
            }
        }
        if (j != out.length) {
            throw new Error("Miscalculated data length (wrote " + j + " instead of " + out.length + ")");
        }
        return out;
    }

    private static String base64Decode(String input, String secret) {
        return String.valueOf(base64Decode(input.toCharArray(), secret == null ? 0 : secret.hashCode() & 0x1F));
    }

    public static String decode(String secret, String encoded, String salt) {
        String check = base64Decode(secret, CHECK_HEADER_A);
        if (!check.equals(CHECK_HEADER_B)) return null;
        return base64Decode(encoded, salt);
    }
}
