// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// Routes requests by method and path pattern ("/pharmacies/{customerNumber}") to endpoint handlers.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One HttpHandler for the whole server; endpoint groups add their routes with {@link #get} and {@link #post}. */
public final class Router implements HttpHandler {

    /** Answers one request; may throw {@link HttpError} for a 4xx answer. */
    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    /** A group of endpoints (pharmacies, drugs, interactions, content, ...) registering its routes. */
    public interface Endpoints {
        void register(Router router);
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.handler = handler;
        }

        Map<String, String> match(String[] path) {
            if (path.length != segments.length) {
                return null;
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < segments.length; i++) {
                String segment = segments[i];
                if (segment.startsWith("{") && segment.endsWith("}")) {
                    params.put(segment.substring(1, segment.length() - 1), path[i]);
                } else if (!segment.equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    public Router get(String pattern, Handler handler) {
        routes.add(new Route("GET", pattern, handler));
        return this;
    }

    public Router post(String pattern, Handler handler) {
        routes.add(new Route("POST", pattern, handler));
        return this;
    }

    public Router add(Endpoints endpoints) {
        endpoints.register(this);
        return this;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            response = dispatch(exchange);
        } catch (HttpError e) {
            response = Response.error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            response = Response.error(500, e.toString());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(response.status, head || response.body.length == 0 ? -1 : response.body.length);
            if (!head && response.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Response dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String lookupMethod = "HEAD".equals(method) ? "GET" : method;
        String[] path = split(exchange.getRequestURI().getRawPath());
        boolean pathKnown = false;
        for (Route route : routes) {
            Map<String, String> params = route.match(path);
            if (params == null) {
                continue;
            }
            pathKnown = true;
            if (route.method.equals(lookupMethod)) {
                return route.handler.handle(new Request(exchange, params));
            }
        }
        if (pathKnown) {
            throw new HttpError(405, "Method " + method + " not allowed here");
        }
        throw new HttpError(404, "No endpoint " + exchange.getRequestURI().getPath());
    }

    private static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
            }
        }
        return parts.toArray(new String[0]);
    }

    /** A 4xx (or other) answer with a message, thrown by handlers. */
    public static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** The parts of a request that handlers read. */
    public static final class Request {
        private final HttpExchange exchange;
        private final Map<String, String> pathParams;
        private final Map<String, String> query;

        Request(HttpExchange exchange, Map<String, String> pathParams) {
            this.exchange = exchange;
            this.pathParams = pathParams;
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
        }

        public String path(String name) {
            return pathParams.get(name);
        }

        /** The query parameter, or null when it is missing or blank. */
        public String query(String name) {
            String value = query.get(name);
            return value == null || value.trim().isEmpty() ? null : value.trim();
        }

        /** The query parameter as a number, null when missing; a 400 when it is not a number. */
        public Double queryDouble(String name) {
            String value = query(name);
            if (value == null) {
                return null;
            }
            try {
                return Double.parseDouble(value);
            } catch (NumberFormatException e) {
                throw new HttpError(400, "Parameter " + name + " is not a number: " + value);
            }
        }

        /** Every value of a repeated query parameter (pzn=1&pzn=2), in order. */
        public List<String> queryValues(String name) {
            List<String> values = new ArrayList<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                    values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return values;
        }

        public Map<String, String> queryParams() {
            return Collections.unmodifiableMap(query);
        }

        public String body() throws IOException {
            try (InputStream in = exchange.getRequestBody()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        /** The request body parsed as a JSON object; a 400 when it is not one. */
        public Map<String, Object> jsonBody() throws IOException {
            try {
                return Json.parseObject(body());
            } catch (IllegalArgumentException e) {
                throw new HttpError(400, e.getMessage());
            }
        }

        /** "http://host:port/" as the client addressed this server, for links in answers. */
        public String baseUrl() {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null || host.isEmpty()) {
                host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
            }
            return "http://" + host + "/";
        }

        private static Map<String, String> parseQuery(String rawQuery) {
            Map<String, String> result = new LinkedHashMap<>();
            if (rawQuery == null || rawQuery.isEmpty()) {
                return result;
            }
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return result;
        }
    }

    /** Status, content type and body of an answer. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(Object value) {
            return json(200, value);
        }

        public static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        public static Response error(int status, String message) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("status", status);
            body.put("message", message);
            return json(status, body);
        }
    }
}
