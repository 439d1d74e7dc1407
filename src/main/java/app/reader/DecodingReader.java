/*
 * A Reader that hands every read, ready and close call to a StreamDecoder built from the given
 * stream, this reader and the charset name. The input stream is passed to super, so it also serves
 * as this reader's lock object.
 */
package app.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class DecodingReader extends Reader {
    private final StreamDecoder decoder;

    public DecodingReader(InputStream inputStream, String charsetName) throws UnsupportedEncodingException {
        super(inputStream);
        // A null charset name fails at once with an exception naming the parameter, before any
        // decoder is built.
        if (charsetName == null) {
            throw new NullPointerException("charsetName");
        }
        this.decoder = StreamDecoder.forInputStreamReader(inputStream, this, charsetName);
    }

    @Override
    public int read() throws IOException {
        return this.decoder.read();
    }

    @Override
    public int read(char[] buf, int offset, int length) throws IOException {
        return this.decoder.read(buf, offset, length);
    }

    @Override
    public boolean ready() throws IOException {
        return this.decoder.ready();
    }

    @Override
    public void close() throws IOException {
        this.decoder.close();
    }
}
