/*
 * Turns byte arrays into hex or ASCII text, splits a short into two bytes, and reads unsigned
 * big-endian integers from a byte range. Optional nibble clipping lets a value start or end
 * halfway through a byte.
 */
package com.zalrivia.ble;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ByteUtils {

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Converts byte array to hex and optionally adds a space after every hex character pair
     * e.g. 48656c6c6f -> 48 65 6C 6C 6F (useSpaces = true)
     */
    public static String bytesToHex(byte[] bytes, boolean useSpaces) {
        // Each byte takes two characters, or three with spacing, so spaced output ends in a space:
        // {0x48, 0x65} gives "48 65 ".
        int byteSpacing = useSpaces? 3 : 2;
        char[] hexChars = new char[bytes.length * byteSpacing];

        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking maps negative bytes to 0..255 so both nibbles index hexArray; -1 becomes
            // 255, giving "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * byteSpacing] = hexArray[v >>> 4];
            hexChars[j * byteSpacing + 1] = hexArray[v & 0x0F];
            if (useSpaces) {
                hexChars[j * byteSpacing + 2] = ' ';
            }
        }
        return new String(hexChars);
    }

    public static String bytesToAscii(byte[] bytes) {
        String str_value;
        if (bytes == null) {
            str_value = "";
        } else {
            // This Arrays.toString text is returned only if decoding below throws; a null array
            // gives an empty string instead.
            str_value = Arrays.toString(bytes);
            try {
                str_value = new String(bytes, "US-ASCII");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return str_value;
    }

    public static int getUint(byte ... bytes) {
        // Reads the whole array big-endian; an empty array gives end -1, so the loop is skipped
        // and the result is 0.
        return getUint(false, false, bytes, 0, bytes.length - 1);
    }

    public static byte[] shortToBytes(short number) {
        byte[] data = new byte[2];
        // High byte first, matching the big-endian order getUint reads.
        data[0] = (byte) ((number >> 8) & 0xFF);
        data[1] = (byte) (number & 0xFF);
        return data;
    }

    /**
     * Byte start is the most significant. clipStart keeps only the low nibble of the first byte,
     * and clipEnd shifts out the low nibble of the last byte. For example, {0x12, 0x34} from 0 to
     * 1 with clipEnd gives 0x1234 >>> 4 = 0x123.
     */
    public static int getUint(boolean clipStart, boolean clipEnd, byte[] bytes, int start, int end) {
        int result = 0;
        for (int i = start; i <= end; i ++) {
            int mask = (i == start && clipStart) ? 0x0F : 0xFF;
            result |= ( (bytes[i] & mask ) << (end - i)*8 );
        }
        if (clipEnd) {
            result >>>= 4;
        }
        return result;
    }


}
