// Stand-in for the app's server (which can't be had): part of the small local server in stubs/server.
// Pharmacy search and one pharmacy's details with its app configuration, computed from data/pharmacies.json.
package stub.server;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GET /pharmacies?q=text, GET /pharmacies?lat=..&lon=..[&radius=km] (both may be combined) and
 * GET /pharmacies/{customerNumber}. Each entry of the "pharmacies" list in data/pharmacies.json is one pharmacy's details plus its
 * latitude and longitude; relative splash image urls are answered as absolute urls of this server.
 */
public final class PharmacyEndpoints implements Router.Endpoints {

    static final String DATA_FILE = "pharmacies.json";
    static final double DEFAULT_RADIUS_KM = 10.0;

    private final List<Map<String, Object>> pharmacies;

    public PharmacyEndpoints(DataFiles data) {
        this.pharmacies = data.readList(DATA_FILE, "pharmacies");
    }

    @Override
    public void register(Router router) {
        router.get("/pharmacies", this::search);
        router.get("/pharmacies/{customerNumber}", this::details);
    }

    private Router.Response search(Router.Request request) {
        String text = request.query("q");
        Double latitude = request.queryDouble("lat");
        Double longitude = request.queryDouble("lon");
        Double radius = request.queryDouble("radius");
        if ((latitude == null) != (longitude == null)) {
            throw new Router.HttpError(400, "lat and lon go together");
        }
        if (text == null && latitude == null) {
            throw new Router.HttpError(400, "Search needs q or lat and lon");
        }
        double radiusKm = radius == null ? DEFAULT_RADIUS_KM : radius;

        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> pharmacy : pharmacies) {
            if (text != null && !matchesText(pharmacy, text)) {
                continue;
            }
            Map<String, Object> entry = searchEntry(pharmacy);
            if (latitude != null) {
                double km = distanceKm(latitude, longitude, number(pharmacy, "latitude"), number(pharmacy, "longitude"));
                if (km > radiusKm) {
                    continue;
                }
                entry.put("distanceKm", Math.round(km * 10) / 10.0);
            }
            hits.add(entry);
        }
        if (latitude != null) {
            hits.sort(Comparator.comparingDouble(e -> ((Number) e.get("distanceKm")).doubleValue()));
        } else {
            hits.sort(Comparator.comparing(e -> normalize((String) e.get("name"))));
        }
        return Router.Response.json(hits);
    }

    private Router.Response details(Router.Request request) {
        String customerNumber = request.path("customerNumber");
        for (Map<String, Object> pharmacy : pharmacies) {
            if (customerNumber.equals(pharmacy.get("customerNumber"))) {
                return Router.Response.json(detailsOf(pharmacy, request.baseUrl()));
            }
        }
        throw new Router.HttpError(404, "No pharmacy with customer number " + customerNumber);
    }

    /** Every word of the text must be found in the name, street, postal code (as a prefix) or city. */
    static boolean matchesText(Map<String, Object> pharmacy, String text) {
        String name = normalize(string(pharmacy, "name"));
        String street = normalize(string(pharmacy, "street"));
        String city = normalize(string(pharmacy, "city"));
        String postalCode = string(pharmacy, "postalCode");
        for (String word : normalize(text).split("[\\s,]+")) {
            if (word.isEmpty()) {
                continue;
            }
            boolean found = word.chars().allMatch(Character::isDigit)
                    ? postalCode.startsWith(word)
                    : name.contains(word) || street.contains(word) || city.contains(word);
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** The shape the app reads as PharmacySearch. */
    static Map<String, Object> searchEntry(Map<String, Object> pharmacy) {
        Map<String, Object> address = new LinkedHashMap<>();
        address.put("street", pharmacy.get("street"));
        address.put("postalCode", pharmacy.get("postalCode"));
        address.put("city", pharmacy.get("city"));
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("address", address);
        Map<String, Object> contact = new LinkedHashMap<>();
        contact.put("email", pharmacy.get("email") == null ? "" : pharmacy.get("email"));

        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", pharmacy.get("customerNumber"));
        entry.put("name", pharmacy.get("name"));
        entry.put("hasAppSubscription", pharmacy.get("hasSubscription"));
        entry.put("cooperationId", cooperationKey(pharmacy));
        entry.put("location", location);
        entry.put("homepage", pharmacy.get("homepage"));
        entry.put("contact", contact);
        entry.put("latitude", pharmacy.get("latitude"));
        entry.put("longitude", pharmacy.get("longitude"));
        return entry;
    }

    /** The shape the app reads as PharmacyDetails: the data entry without its position, splash urls made absolute. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> detailsOf(Map<String, Object> pharmacy, String baseUrl) {
        Map<String, Object> details = new LinkedHashMap<>(pharmacy);
        details.remove("latitude");
        details.remove("longitude");
        Object config = details.get("appConfig");
        if (config instanceof Map) {
            Map<String, Object> appConfig = new LinkedHashMap<>((Map<String, Object>) config);
            Object splash = appConfig.get("splashScreen");
            if (splash instanceof Map) {
                Map<String, Object> splashScreen = new LinkedHashMap<>((Map<String, Object>) splash);
                Object screens = splashScreen.get("screens");
                if (screens instanceof List) {
                    List<Object> absolute = new ArrayList<>();
                    for (Object screen : (List<Object>) screens) {
                        Map<String, Object> image = new LinkedHashMap<>((Map<String, Object>) screen);
                        Object url = image.get("url");
                        if (url instanceof String && !((String) url).matches("^[a-z]+://.*")) {
                            image.put("url", baseUrl + url);
                        }
                        absolute.add(image);
                    }
                    splashScreen.put("screens", absolute);
                }
                appConfig.put("splashScreen", splashScreen);
            }
            details.put("appConfig", appConfig);
        }
        return details;
    }

    @SuppressWarnings("unchecked")
    private static String cooperationKey(Map<String, Object> pharmacy) {
        Object cooperation = pharmacy.get("cooperation");
        if (cooperation instanceof Map) {
            Object key = ((Map<String, Object>) cooperation).get("cooperationReferenceKey");
            if (key instanceof String) {
                return (String) key;
            }
        }
        return "";
    }

    /** Great-circle distance in kilometres. */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // The Earth is treated as a sphere of radius 6371 km (the haversine formula), not as the
        // WGS84 ellipsoid that GPS coordinates refer to. Results can therefore differ from true
        // geodesic distances by up to about half a percent.
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Lower case, umlauts and ß spelled out, other accents dropped: "Sertürner" and "sertuerner" match. */
    static String normalize(String s) {
        String lower = s.toLowerCase(Locale.GERMAN)
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
        return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    private static String string(Map<String, Object> pharmacy, String key) {
        Object value = pharmacy.get(key);
        return value == null ? "" : value.toString();
    }

    private static double number(Map<String, Object> pharmacy, String key) {
        return ((Number) pharmacy.get(key)).doubleValue();
    }
}
