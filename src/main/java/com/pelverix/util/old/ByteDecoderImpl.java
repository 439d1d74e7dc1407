package com.pelverix.util.old;

/**
 * The EBK header's byte order: little-endian, the first byte the lowest, e.g. {0x10, 0x27} is
 * 10000.
 */
public class ByteDecoderImpl implements ByteDecoder {

    @Override
    public int toInt(byte[] bytes) {
        int value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }
}
