// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// The pages the AR scanner recognises, from data/ar-patterns.json.
package stub.server;

import java.util.List;
import java.util.Map;

/** GET /ar/patterns: the AR patterns {id, imageUrl, videoUrl} of data/ar-patterns.json. */
public final class ArEndpoints implements Router.Endpoints {

    static final String DATA_FILE = "ar-patterns.json";

    private final List<Map<String, Object>> patterns;

    public ArEndpoints(DataFiles data) {
        this.patterns = data.readList(DATA_FILE, "patterns");
    }

    @Override
    public void register(Router router) {
        router.get("/ar/patterns", request -> Router.Response.json(patterns));
    }
}
