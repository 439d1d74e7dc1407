package app.api;

import org.junit.After;
import org.junit.Before;

import server.AppServer;

/** A test whose app calls go to its own server stand-in, started before each test and stopped after it. */
public abstract class ServerBackedTest {

    protected AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppServer.start();
        ConfigManager.setServerUrl(server.url());
    }

    @After
    public void stopServer() throws Exception {
        ConfigManager.setServerUrl(null);
        server.stop();
    }
}
