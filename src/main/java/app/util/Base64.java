/*
 * Encodes bytes to standard Base64 text with '=' padding and decodes it back. A static block fills
 * two lookup tables once, one from 6-bit value to character and one from ASCII code to value or
 * -1. encode packs each 3 bytes into 4 characters; decode strips whitespace, checks length and
 * alphabet, and returns null on malformed input instead of throwing.
 */
package app.util;

/**
 * BASE64编码解码
 */
public class Base64 {

    private static char PAD = '=';

    private static byte[] DECODE_TABLE = new byte[128];

    private static char[] ENCODE_TABLE = new char[64];

    static {
        int i, j;
        for (i = 0; i < 128; i++) {
            DECODE_TABLE[i] = (byte) -1;
        }
        for (i = 'A'; i <= 'Z'; i++) {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (i = 'a'; i <= 'z'; i++) {
            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
        }
        for (i = '0'; i <= '9'; i++) {
            DECODE_TABLE[i] = (byte) (i - '0' + 52);
        }
        DECODE_TABLE['+'] = (byte) 62;
        DECODE_TABLE['/'] = (byte) 63;

        for (i = 0; i <= 25; i++) {
            ENCODE_TABLE[i] = (char) ('A' + i);
        }
        for (i = 0, j = 26; i + j <= 51; i++) {
            ENCODE_TABLE[i + j] = (char) ('a' + i);
        }
        for (i = 0, j = 52; i + j <= 61; i++) {
            ENCODE_TABLE[i + j] = (char) ('0' + i);
        }
        ENCODE_TABLE[62] = (char) '+';
        ENCODE_TABLE[63] = (char) '/';
    }

    /**
     * Compacts the non-whitespace characters to the front of the same array and returns their
     * count; characters past that count are leftovers that decode ignores. Only space, CR, LF and
     * tab count as whitespace.
     */
    private static int removeWhitespace(char[] chars) {
        if (chars == null) {
            return 0;
        }
        int index = 0, count = 0;
        for (char ch : chars) {
            if (!isWhitespace(ch)) {
                chars[index++] = ch;
                count++;
            }
        }
        return count;
    }

    private static boolean isWhitespace(char ch) {
        return ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t';
    }

    private static boolean isPad(char ch) {
        return ch == PAD;
    }

    private static boolean isValidBase64Char(char ch) {
        return ch < 128 && DECODE_TABLE[ch] != -1;
    }


    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        int dataBits = data.length * 8;
        if (dataBits == 0) {
            return "";
        }
        // One leftover byte gives 8 remainder bits and two give 16; either adds a padded
        // 4-character group. Example: 5 bytes are 40 bits, one full group plus 16 bits, so 8
        // characters.
        int fractionBits = dataBits % 24;
        int groupCount = dataBits / 24;
        int groupBytes = 4 * groupCount;
        if (fractionBits != 0) {
            groupBytes = 4 * (groupCount + 1);
        }
        char[] output = new char[groupBytes];
        int i, j, k = 0;
        int byte1, byte2, byte3;
        byte b1, b2, b3, b4;
        for (i = 0, j = 0; i < groupCount; i++) {
            byte1 = data[j++];
            byte2 = data[j++];
            byte3 = data[j++];

            // The shifts act on sign-extended bytes, so for bytes 0x80 and above the XOR clears
            // the copied sign bits: 0xFF >> 2 is -1, and -1 ^ 0xc0 cast to byte is 63. Example for
            // "Man" (77, 97, 110): 77>>2 = 19, (77&3)<<4 | 97>>4 = 22, (97&15)<<2 | 110>>6 = 5,
            // 110&63 = 46, giving "TWFu".
            b2 = (byte) ((byte1 & 0x03) << 4);
            b1 = (byte) (byte1 >> 2);
            if ((byte1 & 0x80) != 0) {
                b1 = (byte) (b1 ^ 0xc0);
            }

            b4 = (byte) (byte2 >> 4);
            if ((byte2 & 0x80) != 0) {
                b4 = (byte) (b4 ^ 0xf0);
            }
            b2 = (byte) (b2 | b4);

            b3 = (byte) ((byte2 & 0x0f) << 2);
            b4 = (byte) (byte3 >> 6);
            if ((byte3 & 0x80) != 0) {
                b4 = (byte) (b4 ^ 0xfc);
            }
            b3 = (byte) (b3 | b4);

            b4 = (byte) (byte3 & 0x3f);
            output[k++] = ENCODE_TABLE[b1];
            output[k++] = ENCODE_TABLE[b2];
            output[k++] = ENCODE_TABLE[b3];
            output[k++] = ENCODE_TABLE[b4];
        }
        // A single leftover byte yields two characters and two pads; two leftover bytes yield
        // three characters and one pad, with the unused low bits left zero.
        if (fractionBits == 8) {
            byte1 = data[j++];
            b1 = (byte) (byte1 >> 2);
            if ((byte1 & 0x80) != 0) {
                b1 = (byte) (b1 ^ 0xc0);
            }

            b2 = (byte) ((byte1 & 0x03) << 4);

            output[k++] = ENCODE_TABLE[b1];
            output[k++] = ENCODE_TABLE[b2];
            output[k++] = PAD;
            output[k++] = PAD;
        } else if (fractionBits == 16) {
            byte1 = data[j++];
            byte2 = data[j++];

            b2 = (byte) ((byte1 & 0x03) << 4);
            b1 = (byte) (byte1 >> 2);
            if ((byte1 & 0x80) != 0) {
                b1 = (byte) (b1 ^ 0xc0);
            }

            b4 = (byte) (byte2 >> 4);
            if ((byte2 & 0x80) != 0) {
                b4 = (byte) (b4 ^ 0xf0);
            }
            b2 = (byte) (b2 | b4);

            b3 = (byte) ((byte2 & 0x0f) << 2);

            output[k++] = ENCODE_TABLE[b1];
            output[k++] = ENCODE_TABLE[b2];
            output[k++] = ENCODE_TABLE[b3];
            output[k++] = PAD;
        }
        return new String(output);
    }

    public static byte[] decode(String base64Str) {
        if (base64Str == null) {
            return null;
        }

        char[] chars = base64Str.toCharArray();
        int newLength = removeWhitespace(chars);
        // Counted after whitespace removal, so the text must come in whole 4-character groups;
        // empty or whitespace-only input reaches the group == 0 case and returns an empty array.
        if (newLength % 4 != 0) {
            return null;
        }
        char char1, char2, char3, char4;
        byte b1, b2, b3, b4;
        int group = newLength / 4;
        if (group == 0) {
            return new byte[0];
        }

        byte[] output = new byte[3 * group];
        int offset = 0;
        int o = 0;
        // Every group but the last must be four alphabet characters; an '=' there makes the result
        // null.
        for (int i = 0; i < group - 1; i++) {
            char1 = chars[offset++];
            if (!isValidBase64Char(char1)) {
                return null;
            }
            char2 = chars[offset++];
            if (!isValidBase64Char(char2)) {
                return null;
            }
            char3 = chars[offset++];
            if (!isValidBase64Char(char3)) {
                return null;
            }
            char4 = chars[offset++];
            if (!isValidBase64Char(char4)) {
                return null;
            }
            b1 = DECODE_TABLE[char1];
            b2 = DECODE_TABLE[char2];
            b3 = DECODE_TABLE[char3];
            b4 = DECODE_TABLE[char4];
            // The first byte takes all of b1 and the top 2 bits of b2, the second the low 4 bits
            // of b2 and top 4 of b3, the third the low 2 bits of b3 and all of b4.
            output[o++] = (byte) (b1 << 2 | b2 >> 4);
            output[o++] = (byte) ((b2 & 0x0f) << 4 | ((b3 >= 0) ? b3 >> 2 & 0xf : 0));
            output[o++] = (byte) (b3 << 6 | b4);
        }
        char1 = chars[offset++];
        if (!isValidBase64Char(char1)) {
            return null;
        }
        char2 = chars[offset++];
        if (!isValidBase64Char(char2)) {
            return null;
        }
        char3 = chars[offset++];
        char4 = chars[offset++];
        if (isValidBase64Char(char3) && isValidBase64Char(char4)) {
            b1 = DECODE_TABLE[char1];
            b2 = DECODE_TABLE[char2];
            b3 = DECODE_TABLE[char3];
            b4 = DECODE_TABLE[char4];
            output[o++] = (byte) (b1 << 2 | b2 >> 4);
            output[o++] = (byte) ((b2 & 0x0f) << 4 | b3 >> 2 & 0xf);
            output[o++] = (byte) (b3 << 6 | b4);
        } else if (isPad(char3) && isPad(char4)) {
            byte b = DECODE_TABLE[char2];
            // With "xx==" only 8 bits are real, so the low 4 bits of the second value must be
            // zero. Example: "TQ==" is 19 and 16; 16 & 0xf is 0, and 19<<2 | 16>>4 gives 77.
            if ((b & 0xf) != 0) {
                return null;
            }
            byte[] tmp = new byte[(group - 1) * 3 + 1];
            System.arraycopy(output, 0, tmp, 0, (group - 1) * 3);
            b1 = DECODE_TABLE[char1];
            b2 = DECODE_TABLE[char2];
            tmp[o] = (byte) (b1 << 2 | b2 >> 4);
            return tmp;
        } else if (isValidBase64Char(char3) && isPad(char4)) {
            b3 = DECODE_TABLE[char3];
            // With "xxx=" 16 bits are real, so the low 2 bits of the third value must be zero.
            // Example: "TWE=" is 19, 22, 4 and decodes to 77 and 97.
            if ((b3 & 0x3) != 0) {
                return null;
            }
            byte[] tmp = new byte[(group - 1) * 3 + 2];
            System.arraycopy(output, 0, tmp, 0, (group - 1) * 3);
            b1 = DECODE_TABLE[char1];
            b2 = DECODE_TABLE[char2];
            b3 = DECODE_TABLE[char3];
            tmp[o++] = (byte) (b1 << 2 | b2 >> 4);
            tmp[o] = (byte) ((b2 & 0xf) << 4 | b3 >> 2 & 0xf);
            return tmp;
        } else {
            return null;
        }
        return output;
    }

}
