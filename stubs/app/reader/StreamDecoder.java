// Stand-in for the JDK's internal StreamDecoder, which DecodingReader names and which is not open
// to application code: it decodes the bytes of an input stream in a named charset through
// java.io.InputStreamReader.
package app.reader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

class StreamDecoder extends Reader {

    private final InputStreamReader in;

    private StreamDecoder(InputStream inputStream, Object lock, String charsetName) throws UnsupportedEncodingException {
        super(lock);
        this.in = new InputStreamReader(inputStream, charsetName);
    }

    static StreamDecoder forInputStreamReader(InputStream inputStream, Object lock, String charsetName) throws UnsupportedEncodingException {
        return new StreamDecoder(inputStream, lock, charsetName);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(char[] buf, int offset, int length) throws IOException {
        return in.read(buf, offset, length);
    }

    @Override
    public boolean ready() throws IOException {
        return in.ready();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
