package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands each request to the handler a service area registered for its method and path. Paths are
 * given below the API root, with {} for a segment the handler reads by Request.var; a GET that no
 * route takes is answered with the file stored at that path, if any. A Fail becomes its status
 * and {key: message}; anything else thrown becomes 500.
 */
public final class Router implements HttpHandler {

    public interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.segments = path.substring(1).split("/");
            this.handler = handler;
        }

        List<String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != segments.length) {
                return null;
            }
            List<String> vars = new ArrayList<>();
            for (int i = 0; i < path.length; i++) {
                if (segments[i].equals("{}")) {
                    vars.add(path[i]);
                } else if (!segments[i].equals(path[i])) {
                    return null;
                }
            }
            return vars;
        }
    }

    private final String root;
    private final Store store;
    private final List<Route> routes = new ArrayList<>();

    Router(String root, Store store) {
        this.root = root;
        this.store = store;
    }

    public void get(String path, Handler handler) {
        routes.add(new Route("GET", path, handler));
    }

    public void post(String path, Handler handler) {
        routes.add(new Route("POST", path, handler));
    }

    public void put(String path, Handler handler) {
        routes.add(new Route("PUT", path, handler));
    }

    public void delete(String path, Handler handler) {
        routes.add(new Route("DELETE", path, handler));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(new Request(exchange));
        } catch (Fail fail) {
            reply = Reply.json(fail.status, Map.of(fail.key, fail.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Map.of("error", String.valueOf(e)));
        }
        reply.send(exchange);
    }

    private Reply dispatch(Request request) throws Exception {
        if (request.path.startsWith(root + "/")) {
            String[] path = request.path.substring(root.length() + 1).split("/");
            for (Route route : routes) {
                List<String> vars = route.match(request.method, path);
                if (vars != null) {
                    request.vars = vars;
                    return route.handler.handle(request);
                }
            }
        }
        Store.Blob file = request.method.equals("GET") ? store.file(request.path) : null;
        if (file == null) {
            throw new Fail(404, "Not found: " + request.method + " " + request.path);
        }
        return Reply.bytes(file.type, file.data);
    }
}
