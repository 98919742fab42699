/*
 * Converts packet bytes into hex or ASCII text and into unsigned big-endian integers, with
 * optional nibble trimming, and splits a short into two bytes. Every method is static and works on
 * its own; the only shared state is the constant hex digit table.
 */
package com.zalrivia.common.ble;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class ByteUtils {

    /**
     * Indexed by a nibble value from 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes, boolean withSpaces) {
        // Each byte takes two hex digits, plus a trailing space when withSpaces is set, so {0x1F,
        // 0xA0} gives "1F A0 " with the space at the end.
        int perByteCount = withSpaces ? 3 : 2;
        char[] hexChars = new char[bytes.length * perByteCount];

        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns a negative byte such as (byte) 0xF0 into 240, so the shifted value
            // stays within the 16-entry table.
            int v = bytes[j] & 0xFF;
            int index = j * perByteCount;
            hexChars[index] = hexArray[v >>> 4];
            hexChars[index + 1] = hexArray[v & 0x0F];
            if (withSpaces) {
                hexChars[index + 2] = ' ';
            }
        }
        return new String(hexChars);
    }

    public static String bytesToAscii(byte[] raw) {
        if (raw == null) {
            return "";
        }
        // This fallback is returned only if the US-ASCII lookup throws.
        String asAscii = Arrays.toString(raw);
        try {
            asAscii = new String(raw, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return asAscii;
    }

    public static int getUint(byte... bytes) {
        // Reads the whole array; an empty array gives end -1, so the loop never runs and the
        // result is 0.
        return getUint(false, false, bytes, 0, bytes.length - 1);
    }

    // Reads bytes start..end as a big-endian unsigned value, optionally masking the high nibble
    // of the first byte and/or shifting out the low nibble of the last byte.
    public static int getUint(boolean throwAwayFirstNibble, boolean dropLastNibble, byte[] bytes, int start, int end) {
        // Example with {0x12, 0x34, 0x56} read from 0 to 2 with both flags set: 0x2<<16 | 0x34<<8
        // | 0x56 = 0x023456, then >>> 4 gives 0x2345. Java masks int shift distances to 0..31, so
        // spans over four bytes wrap around.
        int result = 0;
        for (int i = start; i <= end; i++) {
            int mask = 0xFF;
            if (i == start && throwAwayFirstNibble) {
                mask = 0xF;
            }
            result |= (bytes[i] & mask) << ((end - i) * 8);
        }
        if (dropLastNibble) {
            result = result >>> 4;
        }
        return result;
    }

    public static byte[] shortToBytes(short numShort) {
        // Big-endian: 0x1234 becomes {0x12, 0x34}, and -1 becomes {0xFF, 0xFF}.
        byte highByte = (byte)((numShort >> 8) & 0xFF);
        byte lowByte = (byte)(numShort & 0xFF);
        return new byte[] {highByte, lowByte};
    }
}
