/*
 * Runs a blocking HTTP server. start binds a ServerSocket and launches a daemon acceptor thread,
 * which hands each accepted socket to a new thread running handle. handle parses the request into
 * an HttpSession, calls the subclass's serve, writes the Response, and closes the socket in a
 * finally, so each connection carries one request. A ResponseException from parsing becomes a
 * plain-text error reply carrying its status. stop closes the shared serverSocket, which ends the
 * acceptor loop, and then tells the StatusListener.
 */
package com.pelverix.nanohttpd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A small HTTP/1.0 server for the local network: each request is read into an HttpSession,
 * answered by serve and the connection closed.
 */
public abstract class HttpServer {

    public enum Method {
        GET, POST, PUT, DELETE, HEAD, OPTIONS;

        /**
         * Matches names case-insensitively, so "get" gives GET. An unknown name gives null, and
         * HttpSession stores that null as its method.
         */
        static Method lookup(String name) {
            for (Method m : values()) {
                if (m.name().equalsIgnoreCase(name)) {
                    return m;
                }
            }
            return null;
        }
    }

    public static class Response {

        public enum Status {
            OK(200, "OK"), BAD_REQUEST(400, "Bad Request"), NOT_FOUND(404, "Not Found"),
            INTERNAL_ERROR(500, "Internal Server Error");

            private final int code;
            private final String description;

            Status(int code, String description) {
                this.code = code;
                this.description = description;
            }
        }

        private final Status status;
        private final String mimeType;
        private final InputStream data;

        public Response(Status status, String mimeType, InputStream data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        /**
         * Encodes the text as UTF-8. A null text gives an empty body, so only the header is sent.
         */
        public Response(Status status, String mimeType, String text) {
            this(status, mimeType, new ByteArrayInputStream(bytes(text)));
        }

        /**
         * UTF-8 is a charset every Java platform must support, so the empty-array fallback is not
         * reached in practice.
         */
        private static byte[] bytes(String text) {
            try {
                return (text == null ? "" : text).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                return new byte[0];
            }
        }

        void send(OutputStream out) throws IOException {
            // Writes an HTTP/1.0 status line, so "text/html" becomes "Content-Type: text/html;
            // charset=UTF-8". mimeType must be non-null for startsWith. No Content-Length is sent,
            // so the client reads the body until the connection closes.
            String head = "HTTP/1.0 " + status.code + " " + status.description + "\r\n"
                    + "Content-Type: " + mimeType + (mimeType.startsWith("text/") ? "; charset=UTF-8" : "") + "\r\n"
                    + "Connection: close\r\n\r\n";
            try {
                out.write(head.getBytes("UTF-8"));
                byte[] buf = new byte[16 * 1024];
                int n;
                // Copies the body in 16 KiB chunks until read returns -1. A null data sends the
                // headers only.
                while (data != null && (n = data.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                out.flush();
            } finally {
                // Runs even when a write fails, for example when the browser disconnects
                // mid-transfer, so the body stream is closed either way.
                if (data != null) {
                    data.close();
                }
            }
        }
    }

    /**
     * Pairs an HTTP status with a message. handle turns it into a text/plain reply with that
     * status and the message as the body.
     */
    public static class ResponseException extends Exception {
        private final Response.Status status;

        public ResponseException(Response.Status status, String message) {
            super(message);
            this.status = status;
        }

        public Response.Status getStatus() {
            return status;
        }
    }

    /**
     * Called with true once start has launched the acceptor, and with false once stop has closed
     * the socket.
     */
    public interface StatusListener {
        void onStatusChanged(boolean started);
    }

    private final String hostname;
    private final int port;
    /**
     * volatile so a stop or isRunning on another thread sees the socket that start stored.
     */
    private volatile ServerSocket serverSocket;
    /**
     * Set by start and read again by stop.
     */
    private StatusListener statusListener;

    public HttpServer(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public abstract Response serve(HttpSession session);

    /**
     * If bind throws, for example because the port is in use, no thread starts and the listener is
     * not called.
     */
    public void start(StatusListener listener) throws IOException {
        this.statusListener = listener;
        final ServerSocket ss = new ServerSocket();
        // setReuseAddress must be called before bind to take effect. It lets a restart rebind a
        // port still held in TIME_WAIT.
        ss.setReuseAddress(true);
        // A null hostname binds the wildcard address, so every network interface of the device
        // accepts connections.
        ss.bind(hostname == null ? new InetSocketAddress(port) : new InetSocketAddress(hostname, port));
        serverSocket = ss;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                // Tests the local ss rather than the field, so the thread ends once that socket
                // closes, even after stop has set the field to null.
                while (!ss.isClosed()) {
                    try {
                        final Socket socket = ss.accept();
                        // One thread per connection, so a slow client holds up only its own
                        // thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "HttpServer");
        // A daemon thread, so the acceptor alone does not keep the JVM running.
        acceptor.setDaemon(true);
        acceptor.start();
        if (listener != null) {
            listener.onStatusChanged(true);
        }
    }

    private void handle(Socket socket) {
        try {
            Response response;
            try {
                // The constructor reads only the request line and headers. Reading the body is
                // left to serve, through parseBody.
                response = serve(new HttpSession(socket.getInputStream()));
            } catch (ResponseException e) {
                response = new Response(e.getStatus(), "text/plain", e.getMessage());
            }
            // The finally below closes the socket after the reply, which ends the connection as
            // the header announced.
            response.send(socket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void stop() {
        // Sets the field to null before closing, so a second stop returns at once without
        // notifying the listener again.
        ServerSocket ss = serverSocket;
        serverSocket = null;
        if (ss == null) {
            return;
        }
        try {
            // Closing makes the blocked accept throw. The acceptor catches that exception, then
            // sees the socket closed and leaves its loop.
            ss.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(false);
        }
    }

    /**
     * True only after start has stored a socket and before stop has cleared or closed it.
     */
    public boolean isRunning() {
        ServerSocket ss = serverSocket;
        return ss != null && !ss.isClosed();
    }
}
