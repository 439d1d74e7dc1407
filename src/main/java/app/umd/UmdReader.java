/*
 * Reads little-endian primitives from a wrapped stream for the UMD parser, turning a -1 from
 * read() into EOFException so callers can treat end of input as a stop signal. Chars are two
 * bytes, low byte first, and readString drains the stream into one string.
 */
package app.umd;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class UmdReader {

    private volatile InputStream input;

    public UmdReader(InputStream input) {
        this.input = input;
    }

    /**
     * Makes a single read call and returns the count actually read, which may be less than the
     * array length, or -1 at end of stream.
     */
    final public int readBytes(byte[] b) throws IOException {
        return this.input.read(b, 0, b.length);
    }

    final public byte readByte() throws IOException {
        int ch = this.input.read();
        if (ch < 0) {
            throw new EOFException();
        } else {
            return (byte) ch;
        }
    }

    final public int readUnsignedByte() throws IOException {
        int ch = this.input.read();
        if (ch < 0) {
            throw new EOFException();
        } else {
            return ch;
        }
    }

    final public int readUnsignedShort() throws IOException {
        int ch1 = this.input.read();
        int ch2 = this.input.read();
        // read() returns -1 only at end of stream, so OR-ing the bytes is negative exactly when
        // one is missing. The low byte comes first: bytes 0x34, 0x12 give 0x1234.
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        } else {
            return ((ch2 << 8) + (ch1 << 0));
        }
    }

    final public char readChar() throws IOException {
        int ch1 = this.input.read();
        int ch2 = this.input.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        } else {
            return (char) ((ch2 << 8) + (ch1 << 0));
        }
    }

    final public int readInt() throws IOException {
        int ch1 = this.input.read();
        int ch2 = this.input.read();
        int ch3 = this.input.read();
        int ch4 = this.input.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        } else {
            // Little-endian assembly: bytes 01 00 00 00 give 1, and a fourth byte of 0x80 or above
            // makes the result negative.
            return ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0));
        }
    }

    final public int skipBytes(int n) throws IOException {
        int total = 0;
        int cur = 0;

        // Repeats skip until n bytes are passed or skip makes no progress, and returns the count
        // skipped, which is 0 when n is zero or below.
        while ((total < n) && ((cur = (int) this.input.skip(n - total)) > 0)) {
            total += cur;
        }

        return total;
    }

    public String readString() throws IOException {
        StringBuffer str = new StringBuffer();
        try {
            // Ends only through EOFException, so a final odd byte is discarded.
            while (true) {
                str.append(readChar());
            }
        } catch (EOFException e) {
        }
        return str.toString();
    }

    public void close() throws IOException {
        this.input.close();
    }

}
