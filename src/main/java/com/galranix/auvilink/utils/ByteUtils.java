package com.galranix.auvilink.utils;

/**
 * Byte helpers for the device protocol.
 * Capability block of the login reply (16 bytes): bytes 0 and 1 hold the function flags, one bit
 * per feature, lowest bit first (byte 0 = features 0..7, byte 1 = features 8..15); byte 2 is the
 * talk audio encode type and byte 3 the duplex bits.
 */
public class ByteUtils {

    /**
     * Encodes a device password for the wire (login and command 2014). The camera firmware's
     * encoding is not known here, so the text goes as it is; it must fit a 32-byte field.
     */
    public static String enCrypt(String plain) {
        return plain == null ? "" : plain;
    }

    /**
     * Expands the function flags of a capability block into one 0/1 byte per feature (16).
     * Returns null for null.
     */
    public static byte[] getFunctionBytes(byte[] capability) {
        if (capability == null) {
            return null;
        }
        byte[] flags = new byte[16];
        System.arraycopy(getByteArray(capability[0]), 0, flags, 0, 8);
        System.arraycopy(getByteArray(capability[1]), 0, flags, 8, 8);
        return flags;
    }

    /**
     * The 8 bits of b as 0/1 bytes, lowest bit first.
     */
    public static byte[] getByteArray(byte b) {
        byte[] bits = new byte[8];
        for (int i = 0; i < 8; i++) {
            bits[i] = (byte) ((b >> i) & 1);
        }
        return bits;
    }

    public static String bytesToHexString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
