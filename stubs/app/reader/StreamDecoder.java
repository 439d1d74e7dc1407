// Stand-in for the JDK's internal StreamDecoder, which DecodingReader names and which is not open
// to application code: it decodes the bytes of an input stream in a named charset. It takes bytes
// from the stream only as each char needs them, so the stream's position stays at what has been
// decoded (TxtChapterLoader stops its windows by that position).
package app.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

class StreamDecoder extends Reader {

    private final InputStream in;
    private final CharsetDecoder decoder;
    private final ByteBuffer bytes = ByteBuffer.allocate(16);
    private final CharBuffer chars = CharBuffer.allocate(2);
    private boolean ended;

    private StreamDecoder(InputStream inputStream, Object lock, String charsetName) throws UnsupportedEncodingException {
        super(lock);
        this.in = inputStream;
        try {
            this.decoder = Charset.forName(charsetName).newDecoder()
                    .onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE);
        } catch (IllegalArgumentException e) {
            throw new UnsupportedEncodingException(charsetName);
        }
        chars.flip();
    }

    static StreamDecoder forInputStreamReader(InputStream inputStream, Object lock, String charsetName) throws UnsupportedEncodingException {
        return new StreamDecoder(inputStream, lock, charsetName);
    }

    @Override
    public int read() throws IOException {
        while (!chars.hasRemaining()) {
            if (ended) {
                return -1;
            }
            int b = in.read();
            chars.clear();
            if (b < 0) {
                ended = true;
                bytes.flip();
                decoder.decode(bytes, chars, true);
                decoder.flush(chars);
                bytes.clear();
                chars.flip();
                return chars.hasRemaining() ? chars.get() : -1;
            }
            bytes.put((byte) b);
            bytes.flip();
            decoder.decode(bytes, chars, false);
            bytes.compact();
            chars.flip();
        }
        return chars.get();
    }

    @Override
    public int read(char[] buf, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        int c = read();
        if (c < 0) {
            return -1;
        }
        buf[offset] = (char) c;
        return 1;
    }

    @Override
    public boolean ready() throws IOException {
        return chars.hasRemaining() || in.available() > 0;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
