// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// Serves the images it ships (splash screens) from data/images and the AR videos from data/videos.
package stub.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** GET /images/{name}: a file of data/images; GET /videos/{name}: one of data/videos; 404 when there is none. */
public final class FileEndpoints implements Router.Endpoints {

    private final DataFiles data;

    public FileEndpoints(DataFiles data) {
        this.data = data;
    }

    @Override
    public void register(Router router) {
        router.get("/images/{name}", request -> file("images/", request));
        router.get("/videos/{name}", request -> file("videos/", request));
    }

    private Router.Response file(String folder, Router.Request request) throws IOException {
        String name = request.path("name");
        Path file = name.contains("/") || name.contains("\\") ? null : data.file(folder + name);
        if (file == null) {
            throw new Router.HttpError(404, "No file " + name);
        }
        return new Router.Response(200, contentType(name), Files.readAllBytes(file));
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
