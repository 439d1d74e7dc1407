package com.pelverix.util.old;

/**
 * Reads the numbers of a book file's header.
 */
public interface ByteDecoder {

    /**
     * The unsigned number that the bytes hold.
     */
    int toInt(byte[] bytes);
}
