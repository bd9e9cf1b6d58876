// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// The pages the AR scanner recognises, from data/ar-patterns.json.
package stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** GET /ar/patterns: the AR patterns {id, imageUrl, videoUrl} of data/ar-patterns.json, their files' urls on this server. */
public final class ArEndpoints implements Router.Endpoints {

    static final String DATA_FILE = "ar-patterns.json";

    private final List<Map<String, Object>> patterns;

    public ArEndpoints(DataFiles data) {
        this.patterns = data.readList(DATA_FILE, "patterns");
    }

    @Override
    public void register(Router router) {
        router.get("/ar/patterns", request -> {
            List<Map<String, Object>> answer = new ArrayList<>();
            for (Map<String, Object> pattern : patterns) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("id", pattern.get("id"));
                out.put("imageUrl", request.baseUrl() + "images/" + pattern.get("image"));
                out.put("videoUrl", request.baseUrl() + "videos/" + pattern.get("video"));
                answer.add(out);
            }
            return Router.Response.json(answer);
        });
    }
}
