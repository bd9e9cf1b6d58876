// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// Drugs by text and by PZN, computed from data/drugs.json.
package stub.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /drugs?query=text: the drugs whose name contains every word of the text or whose PZN starts with it, ranked
 * (name prefix, word prefixes, words anywhere, PZN) and then sorted by name (400 without a text); GET /drugs/{pzn}: one drug with its details (a leading zero may be left out), 404 for an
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
        String text = query.trim().toLowerCase(Locale.GERMAN);
        List<Map<String, Object>> result = new ArrayList<>();
        Map<Map<String, Object>, Integer> ranks = new HashMap<>();
        for (Map<String, Object> drug : drugs) {
            int rank = rank(drug, text);
            if (rank >= 0) {
                result.add(drug);
                ranks.put(drug, rank);
            }
        }
        result.sort(Comparator.<Map<String, Object>>comparingInt(ranks::get)
                .thenComparing(drug -> String.valueOf(drug.get("name"))));
        return Router.Response.json(result);
    }

    /**
     * 0: the name starts with the text; 1: every word of the text starts a word of the name; 2: the name contains
     * every word; 3: the PZN starts with the text (a leading zero may be left out); -1: no match.
     */
    static int rank(Map<String, Object> drug, String text) {
        String name = String.valueOf(drug.get("name")).toLowerCase(Locale.GERMAN);
        String pzn = String.valueOf(drug.get("pzn"));
        List<String> nameWords = Arrays.asList(name.split("[\\s/,()-]+"));
        String[] words = text.split("\\s+");
        if (name.startsWith(text)) {
            return 0;
        }
        if (Arrays.stream(words).allMatch(word -> nameWords.stream().anyMatch(it -> it.startsWith(word)))) {
            return 1;
        }
        if (Arrays.stream(words).allMatch(name::contains)) {
            return 2;
        }
        if (pzn.startsWith(text) || pzn.replaceFirst("^0+", "").startsWith(text)) {
            return 3;
        }
        return -1;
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
