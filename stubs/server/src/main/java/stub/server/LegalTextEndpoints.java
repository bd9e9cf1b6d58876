// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// A pharmacy's imprint and privacy policy, computed from data/legal-texts.json and data/pharmacies.json.
package stub.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /pharmacies/{customerNumber}/content/{key} with key IMPRINT or PRIVACY: {key, html}, the text of
 * data/legal-texts.json filled with the pharmacy's details; 404 for an unknown pharmacy or key.
 */
public final class LegalTextEndpoints implements Router.Endpoints {

    static final String DATA_FILE = "legal-texts.json";

    private final List<Map<String, Object>> pharmacies;
    private final Map<String, Object> texts;

    public LegalTextEndpoints(DataFiles data) {
        this.pharmacies = data.readList(PharmacyEndpoints.DATA_FILE, "pharmacies");
        this.texts = data.readObject(DATA_FILE);
    }

    @Override
    public void register(Router router) {
        router.get("/pharmacies/{customerNumber}/content/{key}", this::content);
    }

    private Router.Response content(Router.Request request) {
        Map<String, Object> pharmacy = pharmacy(pharmacies, request.path("customerNumber"));
        String key = request.path("key").toUpperCase(Locale.ROOT);
        Object template = key.startsWith("_") ? null : texts.get(key);
        if (!(template instanceof String)) {
            throw new Router.HttpError(404, "No content " + request.path("key"));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("key", key);
        answer.put("html", fill((String) template, pharmacy));
        return Router.Response.json(answer);
    }

    private static String fill(String template, Map<String, Object> pharmacy) {
        Object names = pharmacy.get("pharmacistNames");
        String pharmacist = names instanceof List ? String.join(", ", ((List<?>) names).stream().map(String::valueOf).toArray(String[]::new)) : "";
        return template
                .replace("{name}", text(pharmacy, "name"))
                .replace("{pharmacist}", pharmacist)
                .replace("{profession}", text(pharmacy, "profession"))
                .replace("{street}", text(pharmacy, "street"))
                .replace("{postalCode}", text(pharmacy, "postalCode"))
                .replace("{city}", text(pharmacy, "city"))
                .replace("{phone}", text(pharmacy, "phone"))
                .replace("{email}", text(pharmacy, "email"));
    }

    /** The pharmacy of pharmacies.json with this customer number; 404 when there is none. */
    static Map<String, Object> pharmacy(List<Map<String, Object>> pharmacies, String customerNumber) {
        for (Map<String, Object> pharmacy : pharmacies) {
            if (customerNumber.equals(pharmacy.get("customerNumber"))) {
                return pharmacy;
            }
        }
        throw new Router.HttpError(404, "No pharmacy with customer number " + customerNumber);
    }

    private static String text(Map<String, Object> pharmacy, String key) {
        Object value = pharmacy.get(key);
        return value == null ? "" : value.toString();
    }
}
