package backend;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

/**
 * A replacement for the app's own REST backend, which can't be had here. It answers the requests
 * the app builds for StyliticsCommon.Services (paths under /api/v1) from state it keeps in memory,
 * with the JDK's HTTP server. Tests start it in their own JVM; main() starts it alone on the port
 * of the app's base URL (system property stylitics.api.url, default http://localhost:8080/api/v1).
 *
 * Each service area is one class that registers its routes on the shared Router and keeps its
 * rows in the shared Store; a new area is one more line in the constructor.
 */
public final class Backend {

    public static final String ROOT = "/api/v1";

    final Store store = new Store();
    private final Router router = new Router(ROOT, store);
    private HttpServer server;

    public Backend() {
        new Accounts(router, store);
        new Reference(router, store);
        new Items(router, store);
        new Outfits(router, store);
        new Checkins(router, store);
        new Looks(router, store);
        new Social(router, store);
        new Lists(router, store);
        new Stats(router, store);
        new Home(router, store);
    }

    /**
     * Listens on localhost at the given port, 0 for a free one, and answers the port it took.
     * Requests are handled one at a time on the server's thread, so the store needs no locks.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", router);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        URI base = URI.create(System.getProperty("stylitics.api.url", "http://localhost:8080" + ROOT));
        int port = new Backend().start(base.getPort() < 0 ? 80 : base.getPort());
        System.out.println("Backend listening on http://localhost:" + port + ROOT);
    }
}
