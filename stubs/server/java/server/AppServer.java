package server;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stands in for the app's backend, which can't be had: a small working server on this machine,
 * built on okhttp's MockWebServer with a Dispatcher. It tells calls apart by path (the app sends
 * every host to it, see app.api.ConfigManager.resolveUrl), answers each path the app calls from
 * its data set (stubs/server/data) and its in-memory state, and answers 404 to any other path.
 */
public class AppServer {

    /** One path's behaviour: the reply to a call. */
    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    public final Data data;

    /** MockWebServer's log of each request, kept quiet: the calls are in data.calls. */
    private static final java.util.logging.Logger QUIET = java.util.logging.Logger.getLogger(MockWebServer.class.getName());

    static {
        QUIET.setLevel(java.util.logging.Level.WARNING);
    }

    private final Map<String, Handler> routes = new LinkedHashMap<String, Handler>();
    private final MockWebServer web = new MockWebServer();

    public AppServer() {
        data = new Data(this);
        StartupRoutes.register(this);
        StoreRoutes.register(this);
        ReadingRoutes.register(this);
        AccountRoutes.register(this);
        WalletRoutes.register(this);
        SignInRoutes.register(this);
        ShelfRoutes.register(this);
        CommunityRoutes.register(this);
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    /** Starts a server on a free port of this machine. */
    public static AppServer start() throws Exception {
        AppServer server = new AppServer();
        server.web.start(java.net.InetAddress.getLoopbackAddress(), 0);
        return server;
    }

    /** The server's address, e.g. "http://127.0.0.1:40123", without a trailing slash. */
    public String url() {
        String u = web.url("/").toString();
        return u.substring(0, u.length() - 1);
    }

    public void stop() throws Exception {
        web.shutdown();
    }

    /** Gives a path its behaviour; a path given twice keeps the last. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Several paths of one shape. */
    public void route(String[] paths, Handler handler) {
        for (String p : paths) {
            route(p, handler);
        }
    }

    MockResponse answer(RecordedRequest request) {
        Call call = new Call(request);
        data.log(call);
        Handler handler = routes.get(call.path);
        if (handler == null) {
            handler = routes.get(call.path.toLowerCase());
        }
        try {
            synchronized (data) {
                if (handler != null) {
                    return handler.handle(call).toResponse();
                }
            }
            Reply file = data.serveFile(call);
            return (file != null ? file : Reply.notFound()).toResponse();
        } catch (Exception e) {
            e.printStackTrace();
            return Reply.error(e).toResponse();
        }
    }
}
