/*
 * Builds two lookup tables once when the class loads: a 64-entry table from 6-bit values to Base64
 * characters, and a reverse table from character codes to values. encode reads the input in 3-byte
 * groups and writes 4 characters for each group. A leftover of one or two bytes is then written as
 * a final padded group of 4. encode is synchronized, so calls to it run one at a time.
 */
package com.a.a.util;

/**
 * Thread-safe Base64 encoder.
 */
public final class Base64Codec {
    /**
     * Maps a character code to its 6-bit value; every slot not set in the static block holds -1.
     */
    private static byte decodeTable[] = new byte[255];
    private static byte encodeTable[] = new byte[64];

    static {
        for (int i = 0; i < 255; i++) {
            decodeTable[i] = -1;
        }
        // 'A'..'Z' map to 0..25, 'a'..'z' to 26..51 and '0'..'9' to 52..61, the reverse of
        // encodeTable.
        for (int i = 'Z'; i >= 'A'; i--) {
            decodeTable[i] = (byte) (i - 'A');
        }
        for (int i = 'z'; i >= 'a'; i--) {
            decodeTable[i] = (byte) (i - 'a' + ('Z' - 'A') + 1);
        }
        for (int i = '9'; i >= '0'; i--) {
            decodeTable[i] = (byte) (i - '0' + ('z' - 'a') + ('Z' - 'A') + 2);
        }
        decodeTable['+'] = 62;
        decodeTable['/'] = 63;

        for (int i = 0; i <= 25; i++) {
            encodeTable[i] = (byte) ('A' + i);
        }

        for (int i = 26, j = 0; i <= 51; i++, j++) {
            encodeTable[i] = (byte) ('a' + j);
        }

        for (int i = 52, j = 0; i <= 61; i++, j++) {
            encodeTable[i] = (byte) ('0' + j);
        }

        encodeTable[62] = '+';
        encodeTable[63] = '/';
    }

    /**
     * Encode bytes into Base64.
     * 
     * @param raw
     *            input vector of bytes
     * @return Base64 encoded bytes
     */
    public static synchronized byte[] encode(byte[] raw) {
        byte[] encoded = null;
        if (raw == null) {
            // Null input gives null; an empty array gives an empty result.
            return null;
        }
        // Works in bits: modulo is 0, 8 or 16 for zero, one or two leftover bytes, and any
        // remainder gets one extra padded group of 4. For 4 input bytes, 32 bits make one full
        // group with modulo 8, so the result is 8 bytes long.
        int rawLen = 8 * raw.length;
        int modulo = rawLen % 24;
        rawLen = rawLen / 24;
        if (modulo != 0) {
            encoded = new byte[4 * (rawLen + 1)];
        } else {
            encoded = new byte[4 * rawLen];
        }
        int i;

        for (i = 0; i < rawLen; i++) {
            byte fst = raw[i * 3];
            byte snd = raw[i * 3 + 1];
            byte trd = raw[i * 3 + 2];
            final int seznam = i * 4;
            byte sixtyFour1 = (byte) (fst & 3);
            byte sixtyFour10 = (byte) (snd & 0xF);
            byte sixtyFour100 = (byte) (trd & 63);
            // Shifting a negative byte sign-extends it, so the XOR clears the copied sign bits and
            // leaves only the unsigned top bits; 0xFF gives 63.
            byte firstHalf = (fst & 0x80) == 0 ? (byte) (fst >> 2)
                    : (byte) ((fst >> 2) ^ 0xC0);
            byte secondhalf = (snd & 0x80) == 0 ? (byte) (snd >> 4)
                    : (byte) ((snd >> 4) ^ 0xF0);
            byte thirdhalf = (trd & 0x80) == 0 ? (byte) (trd >> 6)
                    : (byte) ((trd >> 6) ^ 0xFC);
            // Trace for "Man" (77, 97, 110): 77>>2 = 19 gives 'T', (77&3)<<4 | 97>>4 = 16|6 = 22
            // gives 'W', (97&15)<<2 | 110>>6 = 4|1 = 5 gives 'F', and 110&63 = 46 gives 'u'.
            encoded[seznam] = encodeTable[firstHalf];
            encoded[seznam + 1] = encodeTable[secondhalf
                    | (sixtyFour1 << 4)];
            encoded[seznam + 2] = encodeTable[thirdhalf
                    | (sixtyFour10 << 2)];
            encoded[seznam + 3] = encodeTable[sixtyFour100];
        }
        // i and seznam now point just past the full groups in the input and the output.
        i = rawLen * 3;
        int seznam = rawLen * 4;

        // One leftover byte becomes two characters plus "=="; two leftover bytes become three
        // characters plus "=".
        if (modulo == 8) {
            byte fst = raw[i];
            byte sixtyFour1 = (byte) (fst & 3);
            byte firstHalf = (fst & 0x80) == 0 ? (byte) (fst >> 2)
                    : (byte) ((fst >> 2) ^ 0xC0);
            encoded[seznam] = encodeTable[firstHalf];
            encoded[seznam + 1] = encodeTable[sixtyFour1 << 4];
            encoded[seznam + 2] = (byte) '=';
            encoded[seznam + 3] = (byte) '=';
        } else if (modulo == 16) {
            byte fst = raw[i];
            byte snd = raw[i + 1];

            byte sixtyFour1 = (byte) (fst & 3);
            byte sixtyFour10 = (byte) (snd & 0xF);
            byte firstHalf = (fst & 0x80) == 0 ? (byte) (fst >> 2)
                    : (byte) ((fst >> 2) ^ 0xC0);
            byte secondhalf = (snd & 0x80) == 0 ? (byte) (snd >> 4)
                    : (byte) ((snd >> 4) ^ 0xF0);
            encoded[seznam] = encodeTable[firstHalf];
            encoded[seznam + 1] = encodeTable[secondhalf
                    | (sixtyFour1 << 4)];
            encoded[seznam + 2] = encodeTable[sixtyFour10 << 2];
            encoded[seznam + 3] = (byte) '=';
        }
        return encoded;
    }
}
