// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// The interaction check of a list of PZNs, computed from the active ingredients in data/drugs.json and the
// ingredient pairs in data/interactions.json.
package stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET /interactions?pzn=1580241&pzn=4114918: {severity1, severity2, duplicateTreatments}, each a list of
 * {drugs[{name}]}: the pairs of the given drugs whose ingredients interact (with the pair's severity), and the pairs
 * that share an active ingredient. Unknown PZNs are left out; a leading zero may be left out.
 */
public final class InteractionEndpoints implements Router.Endpoints {

    static final String DATA_FILE = "interactions.json";

    private final List<Map<String, Object>> drugs;
    private final List<Map<String, Object>> interactions;

    public InteractionEndpoints(DataFiles data) {
        this.drugs = data.readList(DrugEndpoints.DATA_FILE, "drugs");
        this.interactions = data.readList(DATA_FILE, "interactions");
    }

    @Override
    public void register(Router router) {
        router.get("/interactions", this::check);
    }

    private Router.Response check(Router.Request request) {
        List<Map<String, Object>> given = new ArrayList<>();
        for (String pzn : request.queryValues("pzn")) {
            for (Map<String, Object> drug : drugs) {
                if (strip(drug.get("pzn")).equals(strip(pzn))) {
                    given.add(drug);
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        List<Object> severity1 = new ArrayList<>();
        List<Object> severity2 = new ArrayList<>();
        List<Object> duplicates = new ArrayList<>();
        for (int i = 0; i < given.size(); i++) {
            for (int j = i + 1; j < given.size(); j++) {
                List<String> first = ingredients(given.get(i));
                List<String> second = ingredients(given.get(j));
                Object pair = pair(given.get(i), given.get(j));
                for (Map<String, Object> interaction : interactions) {
                    List<?> pairIngredients = (List<?>) interaction.get("ingredients");
                    Object a = pairIngredients.get(0);
                    Object b = pairIngredients.get(1);
                    if (first.contains(a) && second.contains(b) || first.contains(b) && second.contains(a)) {
                        (((Number) interaction.get("severity")).intValue() == 1 ? severity1 : severity2).add(pair);
                    }
                }
                if (first.stream().anyMatch(second::contains)) {
                    duplicates.add(pair);
                }
            }
        }
        answer.put("severity1", severity1);
        answer.put("severity2", severity2);
        answer.put("duplicateTreatments", duplicates);
        return Router.Response.json(answer);
    }

    private static String strip(Object pzn) {
        return String.valueOf(pzn).replaceFirst("^0+", "");
    }

    @SuppressWarnings("unchecked")
    private static List<String> ingredients(Map<String, Object> drug) {
        List<String> names = new ArrayList<>();
        Map<String, Object> details = (Map<String, Object>) drug.get("details");
        for (Object ingredient : (List<Object>) details.getOrDefault("activeIngredients", List.of())) {
            names.add(String.valueOf(((Map<String, Object>) ingredient).get("name")));
        }
        return names;
    }

    private static Object pair(Map<String, Object> first, Map<String, Object> second) {
        return Map.of("drugs", List.of(Map.of("name", first.get("name")), Map.of("name", second.get("name"))));
    }
}
