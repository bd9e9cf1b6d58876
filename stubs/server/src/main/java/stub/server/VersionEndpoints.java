// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// The forced-upgrade check: the version the app sends against the minimum in data/app-version.json.
package stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** GET /app/version?version=9.2.1 answers {version, minimumVersion, upgradeRequired}. */
public final class VersionEndpoints implements Router.Endpoints {

    static final String DATA_FILE = "app-version.json";

    private final String minimumVersion;

    public VersionEndpoints(DataFiles data) {
        this.minimumVersion = (String) data.readObject(DATA_FILE).get("minimumVersion");
        parse(minimumVersion);
    }

    @Override
    public void register(Router router) {
        router.get("/app/version", this::check);
    }

    private Router.Response check(Router.Request request) {
        String version = request.query("version");
        if (version == null) {
            throw new Router.HttpError(400, "Parameter version is missing");
        }
        List<Integer> sent;
        try {
            sent = parse(version);
        } catch (IllegalArgumentException e) {
            throw new Router.HttpError(400, e.getMessage());
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("version", version);
        answer.put("minimumVersion", minimumVersion);
        answer.put("upgradeRequired", compare(sent, parse(minimumVersion)) < 0);
        return Router.Response.json(answer);
    }

    /** "9.2.1" gives [9, 2, 1]; a suffix such as "-debug" is ignored. */
    static List<Integer> parse(String version) {
        String numeric = version.trim().split("[^0-9.]", 2)[0];
        List<Integer> parts = new ArrayList<>();
        for (String part : numeric.split("\\.")) {
            if (part.isEmpty()) {
                throw new IllegalArgumentException("Not a version: " + version);
            }
            parts.add(Integer.parseInt(part));
        }
        return parts;
    }

    /** Compares part by part; missing parts count as 0, so 9.2 equals 9.2.0. */
    static int compare(List<Integer> left, List<Integer> right) {
        for (int i = 0; i < Math.max(left.size(), right.size()); i++) {
            int l = i < left.size() ? left.get(i) : 0;
            int r = i < right.size() ? right.get(i) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }
}
