// Stand-in for the app's server (which can't be had): a small local server in stubs/server that answers the
// app's requests from the data files in stubs/server/data. JDK only (com.sun.net.httpserver), 127.0.0.1 only.
package stub.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start from the command line with {@code java -cp <classes> stub.server.PharmacyServer [port]} (or
 * {@code -Dstub.server.port=...}; default 8089; {@code -Dstub.server.data=<dir>} for another data directory), or
 * in-process from tests with {@link #start(int)} (port 0 takes a free port, see {@link #port()}) and {@link #stop()}.
 * New endpoint groups (drugs by PZN, interactions, content, ...) implement {@link Router.Endpoints} and are added
 * in {@link #router(DataFiles)}.
 */
public final class PharmacyServer {

    public static final int DEFAULT_PORT = 8089;
    public static final String PORT_PROPERTY = "stub.server.port";

    private final HttpServer server;
    private final ExecutorService executor;

    private PharmacyServer(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts on 127.0.0.1 with the data directory found by {@link DataFiles#locate()}. */
    public static PharmacyServer start(int port) {
        return start(port, DataFiles.locate());
    }

    public static PharmacyServer start(int port, DataFiles data) {
        Router router = router(data);
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            });
            server.createContext("/", router);
            server.setExecutor(executor);
            server.start();
            return new PharmacyServer(server, executor);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on 127.0.0.1:" + port, e);
        }
    }

    /** Every endpoint group the stand-in serves; all read their data once, here. */
    static Router router(DataFiles data) {
        return new Router()
                .add(new PharmacyEndpoints(data))
                .add(new VersionEndpoints(data))
                .add(new FileEndpoints(data))
                .add(new ContentEndpoints(data))
                .add(new IssueEndpoints(data))
                .add(new EmergencyEndpoints(data))
                .add(new PharmacyServicesEndpoints(data))
                .add(new DrugEndpoints(data))
                .add(new InteractionEndpoints(data))
                .add(new PreorderEndpoints(data))
                .add(new ArEndpoints(data))
                .add(new LegalTextEndpoints(data));
    }

    /** The port it listens on (the real one when started with port 0). */
    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port/", the value for the app's server_base_url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) {
        int port = DEFAULT_PORT;
        String configured = args.length > 0 ? args[0] : System.getProperty(PORT_PROPERTY);
        if (configured != null && !configured.isEmpty()) {
            port = Integer.parseInt(configured);
        }
        DataFiles data = DataFiles.locate();
        PharmacyServer server = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server on " + server.baseUrl() + " with data from " + data.root());
    }
}
