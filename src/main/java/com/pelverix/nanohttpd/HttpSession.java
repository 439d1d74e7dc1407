/*
 * Parses one HTTP request from a socket stream in two stages. The constructor reads the request
 * line and headers byte by byte, puts any query string into parms, and leaves the stream
 * positioned at the start of the body. parseBody, if called, reads exactly content-length bytes
 * into a temporary file and memory-maps it. It then splits the body with parseMultipart or decodes
 * it as a URL-encoded form. range, indexOf and attribute are helpers that work on the mapped
 * buffer and on part header text.
 */
package com.pelverix.nanohttpd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One request to an HttpServer: its method, path, headers and parameters, and its body on demand.
 * Query and form fields land in getParms(); an uploaded file is saved to a temporary file whose
 * path parseBody gives under the field's name, while getParms() gives the file's own name.
 */
public class HttpSession {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * readLine takes one byte at a time from this stream, so no body bytes are buffered away
     * before parseBody reads them.
     */
    private final InputStream in;
    private final HttpServer.Method method;
    private final String uri;
    /**
     * Keys are lower-cased, so look up "content-length", not "Content-Length". A repeated header
     * keeps only its last value.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    /**
     * Query, form and file-name entries share this map, and a later key overwrites an earlier one.
     * A form field therefore replaces a query parameter of the same name.
     */
    private final Map<String, String> parms = new HashMap<String, String>();

    HttpSession(InputStream in) throws IOException, HttpServer.ResponseException {
        this.in = in;
        // Splits on single spaces, so "GET /a%20b?x=1 HTTP/1.1" gives GET and "/a%20b?x=1". An
        // empty stream yields [""], and so a 400.
        String[] requestLine = readLine().split(" ");
        if (requestLine.length < 2) {
            throw new HttpServer.ResponseException(HttpServer.Response.Status.BAD_REQUEST, "BAD REQUEST");
        }
        method = HttpServer.Method.lookup(requestLine[0]);
        String target = requestLine[1];
        int q = target.indexOf('?');
        if (q >= 0) {
            // The query is split at '&' before any decoding, so "x=a%26b" keeps the '&' inside its
            // value.
            decodeParms(target.substring(q + 1));
            target = target.substring(0, q);
        }
        // Only the path is decoded here. URLDecoder also turns '+' into a space, so "/a+b" becomes
        // "/a b".
        uri = URLDecoder.decode(target, "UTF-8");
        String line;
        // Header reading stops at the first empty line. At end of stream readLine also returns "",
        // so a truncated request stops here too.
        while ((line = readLine()).length() > 0) {
            int c = line.indexOf(':');
            // A line with no colon, or one that starts with a colon, is ignored. "Host: x:80"
            // splits at its first colon into "host" and "x:80".
            if (c > 0) {
                headers.put(line.substring(0, c).trim().toLowerCase(Locale.US), line.substring(c + 1).trim());
            }
        }
    }

    /**
     * Reads up to the '\n' and drops every '\r', so both CRLF and a bare LF end a line. The bytes
     * are decoded as UTF-8 only once the line is complete, so multi-byte characters stay whole.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                buf.write(b);
            }
        }
        return buf.toString("UTF-8");
    }

    private void decodeParms(String query) throws IOException {
        // Each pair splits at its first '='. "a=1&b&=c" gives a→"1", b→"", and "=c" as a key with
        // an empty value, since its '=' is at position 0. Empty pairs from "&&" are skipped.
        for (String pair : query.split("&")) {
            int e = pair.indexOf('=');
            if (e > 0) {
                parms.put(URLDecoder.decode(pair.substring(0, e), "UTF-8"), URLDecoder.decode(pair.substring(e + 1), "UTF-8"));
            } else if (pair.length() > 0) {
                parms.put(URLDecoder.decode(pair, "UTF-8"), "");
            }
        }
    }

    /**
     * Null when the request line named a method that HttpServer.Method does not define.
     */
    public HttpServer.Method getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getParms() {
        return parms;
    }

    /**
     * Reads the body: form fields go to getParms(), uploaded files to temporary files whose paths
     * go to files under the field name. The body is kept in a temporary file of its own and read
     * from there, so a large upload needs no memory of its size.
     */
    public void parseBody(Map<String, String> files) throws IOException, HttpServer.ResponseException {
        // A missing content-length means an empty body. A non-numeric value makes parseLong throw
        // NumberFormatException.
        String lengthHeader = headers.get("content-length");
        long length = lengthHeader == null ? 0 : Long.parseLong(lengthHeader.trim());
        // The file is created in the default temporary directory. Its name is not needed again
        // once it is unlinked.
        File bodyFile = File.createTempFile("body", null);
        RandomAccessFile body = new RandomAccessFile(bodyFile, "rw");
        // Unlinked at once: the open file keeps its bytes, and the mapping below keeps them after
        // close.
        bodyFile.delete();
        byte[] buf = new byte[16 * 1024];
        while (length > 0) {
            // Never asks for more than the bytes still due, so nothing past the body is consumed.
            // For example, a length of 40000 reads 16384, 16384, then 7232.
            int n = in.read(buf, 0, (int) Math.min(buf.length, length));
            // If the connection closes early, the loop ends and the shorter body is parsed as
            // received.
            if (n < 0) {
                break;
            }
            body.write(buf, 0, n);
            length -= n;
        }
        // Maps the bytes actually received, which can be fewer than content-length declared.
        ByteBuffer data = body.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, body.length());
        body.close();
        String contentType = headers.get("content-type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            int b = contentType.indexOf("boundary=");
            if (b < 0) {
                throw new HttpServer.ResponseException(HttpServer.Response.Status.BAD_REQUEST,
                        "BAD REQUEST: Content type is multipart/form-data but boundary missing.");
            }
            // Takes everything after "boundary=" (9 characters), drops quotes and trims. So
            // boundary="xyz" becomes xyz, and each delimiter in the body is "--xyz".
            String boundary = contentType.substring(b + 9).replace("\"", "").trim();
            // ISO-8859-1 maps each char to a single byte, so the delimiter can be matched byte for
            // byte in the body.
            parseMultipart(data, ("--" + boundary).getBytes("ISO-8859-1"), files);
        } else {
            // Any other content type is read as a URL-encoded form. A body with no '=' becomes
            // keys with empty values.
            decodeParms(UTF_8.decode(data).toString().trim());
        }
    }

    /** The bytes of data from from to to, as a buffer of their own. */
    private static ByteBuffer range(ByteBuffer data, int from, int to) {
        // duplicate shares the bytes but has its own position and limit, so data itself is not
        // moved. A to below from gives an empty range.
        ByteBuffer part = data.duplicate();
        part.position(from);
        part.limit(Math.max(from, to));
        return part;
    }

    /**
     * Tries each start position up to the last one where the pattern still fits, and returns -1 if
     * there is no match. The cost grows with body length times pattern length.
     */
    private static int indexOf(ByteBuffer data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.limit() - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data.get(i + j) != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private void parseMultipart(ByteBuffer data, byte[] boundary, Map<String, String> files) throws IOException {
        byte[] headerEnd = "\r\n\r\n".getBytes("ISO-8859-1");
        // start marks each delimiter. The part begins after the delimiter and its CRLF, hence the
        // +2 below.
        int start = indexOf(data, boundary, 0);
        while (start >= 0) {
            int partStart = start + boundary.length + 2;
            int next = indexOf(data, boundary, partStart);
            // No delimiter follows the closing "--boundary--", so next is -1 there and the loop
            // ends.
            if (next < 0 || partStart >= data.limit()) {
                break;
            }
            // A part whose headers run past the next delimiter stops parsing. Parts already read
            // stay in parms and files.
            int he = indexOf(data, headerEnd, partStart);
            if (he < 0 || he > next) {
                break;
            }
            String partHeaders = UTF_8.decode(range(data, partStart, he)).toString();
            int contentStart = he + headerEnd.length;
            // next - 2 drops the CRLF before each delimiter. A delimiter at 100 gives content
            // ending before index 98.
            int contentEnd = next - 2;
            String name = attribute(partHeaders, "name");
            String fileName = attribute(partHeaders, "filename");
            // A part without a name attribute is skipped.
            if (name != null) {
                if (fileName != null) {
                    // Each file part gets its own temporary file, which this class never deletes.
                    // Whoever reads its path from files owns it.
                    File tmp = File.createTempFile("upload", null);
                    FileOutputStream out = new FileOutputStream(tmp);
                    try {
                        // Writes straight from the mapped range, so the upload is not copied into
                        // the heap.
                        out.getChannel().write(range(data, contentStart, contentEnd));
                    } finally {
                        out.close();
                    }
                    files.put(name, tmp.getAbsolutePath());
                    parms.put(name, fileName);
                } else {
                    // Text fields are decoded as UTF-8, whatever charset the part's headers name.
                    parms.put(name, UTF_8.decode(range(data, contentStart, contentEnd)).toString());
                }
            }
            start = next;
        }
    }

    /**
     * Looks for key=" after a space or a semicolon, so "name" does not match inside "filename".
     * 'form-data; name="f"; filename="a.txt"' gives "f" and "a.txt". The value ends at the next
     * quote, and with no closing quote the result is null.
     */
    private static String attribute(String partHeaders, String key) {
        String marker = " " + key + "=\"";
        int i = partHeaders.indexOf(marker);
        if (i < 0) {
            marker = ";" + key + "=\"";
            i = partHeaders.indexOf(marker);
        }
        if (i < 0) {
            return null;
        }
        int s = i + marker.length();
        int e = partHeaders.indexOf('"', s);
        return e < 0 ? null : partHeaders.substring(s, e);
    }
}
