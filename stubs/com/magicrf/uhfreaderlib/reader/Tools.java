package com.magicrf.uhfreaderlib.reader;

/**
 * Stand-in for the reader SDK: hex text to bytes and back.
 */
public class Tools {
    /** Upper-case hex of the first len bytes. */
    public static String Bytes2HexString(byte[] bytes, int len) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < len; i++) {
            hex.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return hex.toString();
    }

    public static byte[] HexString2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
