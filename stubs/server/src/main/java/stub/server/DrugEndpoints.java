// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// Drugs by text and by PZN, computed from data/drugs.json.
package stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /drugs?query=text: the drugs whose name contains every word of the text or whose PZN starts with it, sorted by
 * name (400 without a text); GET /drugs/{pzn}: one drug with its details (a leading zero may be left out), 404 for an
 * unknown PZN.
 */
public final class DrugEndpoints implements Router.Endpoints {

    static final String DATA_FILE = "drugs.json";

    private final List<Map<String, Object>> drugs;

    public DrugEndpoints(DataFiles data) {
        this.drugs = data.readList(DATA_FILE, "drugs");
    }

    @Override
    public void register(Router router) {
        router.get("/drugs", this::search);
        router.get("/drugs/{pzn}", this::drug);
    }

    private Router.Response search(Router.Request request) {
        String query = request.query("query");
        if (query == null) {
            throw new Router.HttpError(400, "Search needs a query");
        }
        String text = query.toLowerCase(Locale.GERMAN);
        String[] words = text.split("\\s+");
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> drug : drugs) {
            String name = String.valueOf(drug.get("name")).toLowerCase(Locale.GERMAN);
            String pzn = String.valueOf(drug.get("pzn"));
            boolean allWords = true;
            for (String word : words) {
                allWords &= name.contains(word);
            }
            if (allWords || pzn.startsWith(text) || pzn.replaceFirst("^0+", "").startsWith(text)) {
                result.add(drug);
            }
        }
        result.sort((a, b) -> String.valueOf(a.get("name")).compareTo(String.valueOf(b.get("name"))));
        return Router.Response.json(result);
    }

    private Router.Response drug(Router.Request request) {
        String pzn = request.path("pzn").replaceFirst("^0+", "");
        for (Map<String, Object> drug : drugs) {
            if (String.valueOf(drug.get("pzn")).replaceFirst("^0+", "").equals(pzn)) {
                return Router.Response.json(drug);
            }
        }
        throw new Router.HttpError(404, "No drug with PZN " + request.path("pzn"));
    }
}
